/*
 * Interface annotation, kept at runtime, whose value is prepended to every @ServiceCode name
 * declared on that interface.
 */
package io.github.belrotra.smart.framework.service.servicefacade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServicePrefix {
	String value() default "";
}
