/*
 * Runtime annotation on fields, read by reflection to set a code's display label and order, or to
 * hide the code.
 */
package io.github.belrotra.smart.cq.selectcode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CodeKey {
    String label() default "";
    boolean isHide() default false;
    int order() default 0;
}
