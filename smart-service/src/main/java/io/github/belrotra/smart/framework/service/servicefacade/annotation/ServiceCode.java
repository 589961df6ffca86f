/*
 * Method annotation, kept at runtime, giving the service name under which a manager interface
 * method is registered.
 */
package io.github.belrotra.smart.framework.service.servicefacade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceCode {
	String value() default "";
}
