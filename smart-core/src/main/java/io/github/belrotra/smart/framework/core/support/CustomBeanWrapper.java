/*
 * Spring BeanWrapper that can list the wrapped class's properties in source declaration order
 * instead of the order the introspector returns. It collects every descriptor by name, then walks
 * the class chain from the topmost superclass below Object down to the wrapped class. Along the
 * way it takes each property whose name matches a declared field, and appends the rest at the end.
 */
package io.github.belrotra.smart.framework.core.support;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * DESCRIPTION: BeanWrapper，可按字段声明顺序（父类在前）取得属性描述
 */

public class CustomBeanWrapper extends BeanWrapperImpl {

    public CustomBeanWrapper(Object object) {
        super(object);
    }

    public CustomBeanWrapper(Class<?> clazz) {
        super(clazz);
    }

    /**
     * 按字段声明顺序返回属性描述，父类的字段在前；没有对应字段的属性排在最后
     */
    public PropertyDescriptor[] getPropertyDescriptorsInDeclaringOrder() {
        Map<String, PropertyDescriptor> descriptors = new LinkedHashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor pd : getPropertyDescriptors()) {
            descriptors.put(pd.getName(), pd);
        }
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        // Inserting at index 0 reverses the upward walk, so a superclass comes before its
        // subclasses.
        for (Class<?> c = getWrappedClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<PropertyDescriptor> ordered = new ArrayList<PropertyDescriptor>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                // Removing instead of getting means each name is matched once, so a field
                // redeclared in a subclass does not add the same descriptor twice.
                PropertyDescriptor pd = descriptors.remove(field.getName());
                if (pd != null) {
                    ordered.add(pd);
                }
            }
        }
        // What is left are properties with no field of that name, such as getter-only ones and
        // 'class', in the map's insertion order.
        ordered.addAll(descriptors.values());
        return ordered.toArray(new PropertyDescriptor[ordered.size()]);
    }
}
