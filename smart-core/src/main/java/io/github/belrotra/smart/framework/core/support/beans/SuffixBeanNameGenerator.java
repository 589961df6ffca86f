/*
 * Lets Spring's annotation-based naming pick a bean name, then appends a configured suffix to it;
 * with no suffix set, names stay unchanged.
 */
package io.github.belrotra.smart.framework.core.support.beans;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * DESCRIPTION: 在注解生成的bean名字后追加后缀。
 */

public class SuffixBeanNameGenerator extends AnnotationBeanNameGenerator {

    private String suffix;

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String generateBeanName(BeanDefinition definition, BeanDefinitionRegistry registry) {
        String beanName = super.generateBeanName(definition, registry);
        // A null or empty suffix leaves the name as is; e.g. userService with suffix V2 becomes
        // userServiceV2.
        if (StringUtils.isNotEmpty(suffix)) {
           beanName = beanName + suffix;
        }
        return beanName;
    }
}
