/*
 * Empty component whose explicit bean name the start-up test expects kept.
 */
package com.mcbs.demo;

import org.springframework.stereotype.Component;

@Component("namedDemoImpl")
public class NamedDemoImpl {
}
