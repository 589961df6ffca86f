/*
 * Empty service bean whose scanned name the start-up test checks.
 */
package com.mcbs.demo;

import org.springframework.stereotype.Service;

@Service
public class DemoServiceImpl {
}
