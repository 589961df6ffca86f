/*
 * Builds default names for scanned beans, called only when the annotation names none: it lowers
 * the first letter of the simple class name and drops a trailing "Impl".
 */
package io.github.belrotra.smart.framework.core.support.beans;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.util.ClassUtils;

/**
 * DESCRIPTION: 扫描bean的命名规则：注解给出的名字不变；否则取类的简单名，首字母小写，去掉结尾的"Impl"，
 * 与客户端调用 /rest/{name} 时生成的名字一致。
 */

public class CustomBeanNameGenerator extends AnnotationBeanNameGenerator {

    @Override
    protected String buildDefaultBeanName(BeanDefinition definition) {
        String name = ClassUtils.getShortName(definition.getBeanClassName());
        StringBuilder builder = new StringBuilder(name);
        // Only the first character changes, so SnowflakeIdImpl becomes snowflakeId and URLService
        // becomes uRLService.
        builder.setCharAt(0, Character.toLowerCase(name.charAt(0)));
        if (name.endsWith("Impl")) {
            builder.setLength(builder.length() - 4);
        }
        return builder.toString();
    }
}
