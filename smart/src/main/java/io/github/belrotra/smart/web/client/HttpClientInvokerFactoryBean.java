/*
 * Spring FactoryBean that exposes a REST client proxy for the configured interface. Each
 * configuration setter forwards to a lazily created HttpClientAdapter. getObject builds the proxy
 * once through HttpClientUtils.createRestClientProxy and then returns the cached instance.
 * restInterface must be set before getObject is called.
 */
package io.github.belrotra.smart.web.client;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;
import org.springframework.web.client.RestTemplate;

/**
 * restful请求实现工厂
 *
 */
public class HttpClientInvokerFactoryBean implements FactoryBean<Object>, BeanFactoryAware {


    //接口描述类,如TestRestClient.class
    private Class<?> restInterface;

    //调用适配器
    private HttpClientAdapter clientAdapter;

    /**
     * Cached proxy, so repeated getObject calls return the same object, which matches isSingleton.
     */
    private Object instance;

    @Override
    public @NonNull
    Object getObject() throws Exception {
        if (instance == null) {
            // The proxy's bean name comes from the interface's simple name through
            // genRestClientBeanName.
            instance = HttpClientUtils.createRestClientProxy(restInterface, getClientAdapter());
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        // Known before the proxy exists, so the container can match this bean by the interface
        // type.
        return restInterface;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public Class<?> getRestInterface() {
        return restInterface;
    }

    public void setRestInterface(Class<?> restInterface) {
        this.restInterface = restInterface;
    }

    /**
     * Created on first use, so the forwarding setters work in any order. A later setClientAdapter
     * replaces the adapter and drops any settings already forwarded to it.
     */
    public HttpClientAdapter getClientAdapter() {
        if (clientAdapter == null) {
            clientAdapter = new HttpClientAdapter();
        }
        return clientAdapter;
    }

    public void setClientAdapter(HttpClientAdapter clientAdapter) {
        // Spring's Assert rejects null with an IllegalArgumentException.
        Assert.notNull(clientAdapter, "clientAdapter can't be null");
        this.clientAdapter = clientAdapter;
    }

    public void setBaseUrl(String baseUrl) {
        getClientAdapter().setBaseUrl(baseUrl);
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        getClientAdapter().setRestTemplate(restTemplate);
    }

    public void setRestUrlPrefix(String restUrlPrefix) {
        getClientAdapter().setRestUrlPrefix(restUrlPrefix);
    }

    public void setRestUrlSuffix(String restUrlSuffix) {
        getClientAdapter().setRestUrlSuffix(restUrlSuffix);
    }

    public void setRestUrlConfigPrefix(String restUrlConfigPrefix) {
        getClientAdapter().setRestUrlConfigPrefix(restUrlConfigPrefix);
    }

    public void setInterceptors(List<ClientHttpRequestInterceptor> interceptors) {
        getClientAdapter().setInterceptors(interceptors);
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Lets the adapter look up other beans from the container.
        getClientAdapter().setBeanFactory(beanFactory);
    }
}
