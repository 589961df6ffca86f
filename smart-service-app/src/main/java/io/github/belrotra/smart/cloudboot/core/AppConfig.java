/*
 * Enables Spring's annotation-driven caching; the class declares no beans itself.
 */
package io.github.belrotra.smart.cloudboot.core;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class AppConfig {

}
