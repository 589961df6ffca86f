/*
 * Wraps a bean in a proxy that also implements this interface, so changed fields and their current
 * values can be read back and reset.
 */
package io.github.belrotra.smart.data.object;

import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.data.utils.TypeUtils;

import java.util.List;
import java.util.Map;

import org.springframework.aop.framework.ProxyFactory;
import org.springframework.cglib.beans.BeanMap;

/**
 * 代理
 *
 */
public interface ModelWrapper {

    List<String> changeFields();

    Map<String, Object> changeValues();

    void clearChanges();

    Object value(String field);

    static <T> T wrap(T model) {
        // Null models, non-bean models and already wrapped models come back as given.
        if (model == null || !TypeUtils.isBean(model)) return model;
        if (model instanceof ModelWrapper) return model;
        Class<?> modelClass = DataUtils.getEntityClass(model.getClass());
        BeanMap bm = TypeUtils.createBeanMap(model, modelClass);
        ProxyFactory factory = new ProxyFactory();
        factory.setInterfaces(new Class[]{ModelWrapper.class});
        factory.setTarget(model);
        factory.setOptimize(true);
        // A class-based proxy, so the result can still be cast to the model's own type; every call
        // passes through ModelWrapperInterceptor before reaching the target.
        factory.setProxyTargetClass(true);
        factory.addAdvice(new ModelWrapperInterceptor(bm));
        return (T) factory.getProxy();
    }

}
