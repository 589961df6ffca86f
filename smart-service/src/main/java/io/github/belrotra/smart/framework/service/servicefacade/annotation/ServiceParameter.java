/*
 * Parameter annotation, kept at runtime, naming the request JSON field that supplies that
 * argument; names starting with # are not read from the request.
 */
package io.github.belrotra.smart.framework.service.servicefacade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceParameter {
	String value() default "";
}
