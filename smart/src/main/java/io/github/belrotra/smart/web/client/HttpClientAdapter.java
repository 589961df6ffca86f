/*
 * Gives remote-service proxies a RestTemplate and the URL, HTTP method and headers for each
 * invoked method. getRequestMappingInfo uses a method-level @RequestMapping path together with its
 * first method and its headers; otherwise it falls back to POST. buildUrl picks, in order, a
 * configured full URL, a configured relative URL, the annotation path, or a generated
 * prefix/bean/method path. It then prepends the first non-empty resolver result and then baseUrl
 * unless the URL is already absolute. Resolvers are loaded once from the bean factory, sorted by
 * order and cached. The RestTemplate comes from a configured bean or from a static default built
 * once.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.OrderComparator;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

/**
 * Http请求客户端适配器
 */
public class HttpClientAdapter implements BeanFactoryAware, ClientAdapter {
    /**
     * Shared by every adapter instance. It is built once under the class lock and is volatile so
     * the double-checked read sees a fully built template.
     */
    private static volatile RestTemplate DEFAULT;
    /**
     * 请求客户端对象，默认创建的spring模板对象。
     */
    private RestTemplate restTemplate;

    /**
     * rest请求基础地址，如：http://localhost:8080
     */
    private String baseUrl;
    /**
     * 默认的rest服务请求地址前缀，如：/rest/xxService/yyMethod，其中的rest就是前缀。
     */
    private String restUrlPrefix = "/rest/";
    /**
     * 默认的rest服务请求地址后缀，如：/rest/xxService/yyMethod.html，其中的.html就是后缀，默认是没有的。
     */
    private String restUrlSuffix = "";
    /**
     * 配置请求地址的属性前缀，将以“前缀.服务bean名称.方法”及“前缀.服务bean名称”读取配置的请求地址。
     */
    private String restUrlConfigPrefix = "rest-url";

    /**
     * Set through BeanFactoryAware; it can be null when the adapter is not created by Spring, and
     * every use checks for that.
     */
    private ListableBeanFactory beanFactory;

    /**
     * 自定义Http请求拦截器
     */
    private List<ClientHttpRequestInterceptor> interceptors;

    private List<RemoteServiceResolver> resolvers;


    @Override
    public RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            restTemplate = buildRestTemplate();
        }
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getRestUrlPrefix() {
        return restUrlPrefix;
    }

    public void setRestUrlPrefix(String restUrlPrefix) {
        this.restUrlPrefix = restUrlPrefix;
    }

    public String getRestUrlSuffix() {
        return restUrlSuffix;
    }

    public void setRestUrlSuffix(String restUrlSuffix) {
        this.restUrlSuffix = restUrlSuffix;
    }

    public void setInterceptors(List<ClientHttpRequestInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public String getRestUrlConfigPrefix() {
        return restUrlConfigPrefix;
    }

    public void setRestUrlConfigPrefix(String restUrlConfigPrefix) {
        this.restUrlConfigPrefix = restUrlConfigPrefix;
    }

    public void setResolvers(List<RemoteServiceResolver> resolvers) {
        this.resolvers = resolvers;
    }

    public List<RemoteServiceResolver> getResolvers() {
        if (resolvers != null) {
            return resolvers;
        }
        // The result is cached even when empty, so without a bean factory at the first call the
        // resolver list stays empty.
        List<RemoteServiceResolver> result = Collections.emptyList();
        if (beanFactory != null) {
            Collection<RemoteServiceResolver> colls = BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, RemoteServiceResolver.class).values();
            result = new ArrayList<>(colls);
            // Sorted by Spring order so that the lowest order value is asked first in buildUrl.
            OrderComparator.sort(result);
        }
        resolvers = result;
        return result;
    }

    /**
     * 分析得出http的请求信息，包括请求地址、请求方式等。
     * @param context
     * @return
     */
    @Override
    public RequestMappingInfo getRequestMappingInfo(ClientInvocationContext context) {
        String methodMappingUrl = getMethodMappingUrl(context.getRestMethod());
        // Only a path on the method's own @RequestMapping counts; a class-level path alone leads
        // to the generated URL with POST.
        if (!StringUtils.isEmpty(methodMappingUrl)){
            return createRequestMappingInfo(buildUrl(methodMappingUrl,context),
                    context.getRestMethod());
        }

        return createRequestMappingInfo(buildUrl(null, context));
    }

    protected RequestMappingInfo createRequestMappingInfo(String url) {
        RequestMappingInfo mi = new RequestMappingInfo();
        // Without a method mapping, every call is sent as POST.
        mi.url(url).method(RequestMethod.POST);
        return mi;
    }

    protected RequestMappingInfo createRequestMappingInfo(String url,Method method) {
        RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
        RequestMappingInfo mi = new RequestMappingInfo();
        mi.url(url);
        // Uses the first listed RequestMethod, or null when the annotation lists none.
        mi.method(first(requestMapping.method()));
        mi.headers(requestMapping.headers());
        return mi;
    }
    /**取数组的第一个元素，数组为空时返回null
     * @param array
     * @param <T>
     * @return
     */
    private static  <T> T first(T[] array) {
        if (array != null && array.length > 0) {
            return array[0];
        }
        return null;
    }

    private String buildUrl(String urlTemplate, ClientInvocationContext context) {
        String beanName = context.getRestBeanName();
        Method method = context.getRestMethod();

        // Configuration is checked first, so it overrides both the annotation path and the
        // generated path.
        String configUrl = getFromConfig(urlTemplate, beanName, method);
        if (isFullUrl(configUrl)) {
            // 配置文件中配置了全地址
            return configUrl;
        }

        StringBuilder builder;
        if (!StringUtils.isEmpty(configUrl)) {
            // 根据配置读取到的url
            builder = new StringBuilder(configUrl);
        } else if (!StringUtils.isEmpty(urlTemplate)) {
            //注解中的路径
            builder = new StringBuilder(urlTemplate);
        }else {
            // 根据服务名称及方法名称生成url
            builder = getBeanMethodUrlBuilder(beanName, method);
        }

        if (!isFullUrl(builder)) {
            // 非全路径URL，增加基础地址
            String service = null;
            //依次调用RemoteServiceResolver解析服务地址，取第一个非空结果
            List<RemoteServiceResolver> resolvers = getResolvers();
            // Resolvers are asked in order and the first non-empty answer wins.
            for (RemoteServiceResolver resolver : resolvers) {
                service = resolver.resolve(context);
                if (!StringUtils.isEmpty(service)) {
                    break;
                }
            }
            if (!StringUtils.isEmpty(service)) {
                builder.insert(0, service);
            }
            if (!isFullUrl(builder) && !StringUtils.isEmpty(baseUrl)) {
                builder.insert(0, baseUrl);
            }
        }
        return builder.toString();
    }

    /**
     * 根据配置文件读取配置文件中的URL信息。
     * @param urlTemplate
     * @param beanName
     * @param method
     * @return
     */
    protected String getFromConfig(String urlTemplate, String beanName, Method method) {
        if (StringUtils.isEmpty(restUrlConfigPrefix)) {
            // 未设置配置前缀，不读取配置
            return null;
        }
        // With the default prefix and bean "userService" this is "rest-url.userService"; pos marks
        // that length so the method suffix can be cut off later.
        StringBuilder sb = new StringBuilder(restUrlConfigPrefix).append('.').append(beanName);
        int pos = sb.length();
        // The method-level key ends with the method name, for example "rest-url.userService.getUser".
        sb.append('.').append(method.getName());
        String url = Config.getProperty(sb.toString());
        if (!StringUtils.isEmpty(url)) {
            // 配置了方法级的请求地址，直接使用
            return url;
        }
        // Truncates back to the service-level key for the second lookup.
        sb.setLength(pos);
        url = Config.getProperty(sb.toString());
        if (!StringUtils.isEmpty(url)) {
            // 配置了服务级的地址，拼接方法路径
            StringBuilder builder;
            if (StringUtils.isEmpty(urlTemplate)) {
                builder = getBeanMethodUrlBuilder(beanName, method);
            } else {
                builder = new StringBuilder(urlTemplate);
            }
            builder.insert(0, url);
            return builder.toString();
        }
        // Here url is null or empty, and callers treat both as "not configured".
        return url;
    }

    private StringBuilder getBeanMethodUrlBuilder(String beanName, Method method) {
        StringBuilder builder = new StringBuilder();
        // An empty prefix becomes a single '/'. For example, "/rest/" + "userService/getUser" +
        // ".html" gives "/rest/userService/getUser.html".
        if (!StringUtils.isEmpty(restUrlPrefix)) builder.append(restUrlPrefix);
        else builder.append('/');
        builder.append(beanName).append('/').append(method.getName());
        if (!StringUtils.isEmpty(restUrlSuffix)) builder.append(restUrlSuffix);
        return builder;
    }
    /**
     * 判断是否包含http://，或https://协议类型
     * @param url 可为：{@link StringBuilder}，{@link CharSequence}。
     * @return
     */
    private boolean isFullUrl(CharSequence url) {
        if (StringUtils.isEmpty(url) || url.length() <= 7) {
            return false;
        }
        String temp = url.subSequence(0, 7).toString().toLowerCase();
        return "http://".equals(temp) || "https:/".equals(temp);
    }
    /**
     * 获取请求路径URL， 将会拼接类上的RequestMapping的路径。
     * @param method
     * @return
     */
    private String getMethodMappingUrl(Method method) {
        String methodUrl = getRequestMappingUrl(method.getAnnotation(RequestMapping.class));
        if (StringUtils.isEmpty(methodUrl)) {
            return null;
        }
        String classUrl = getRequestMappingUrl(method.getDeclaringClass().getAnnotation(RequestMapping.class));
        if (!StringUtils.isEmpty(classUrl)) {
            // The class and method paths are joined with no separator added, so "/user" + "/get"
            // gives "/user/get".
            return classUrl.concat(methodUrl);
        }
        return methodUrl;
    }

    /**
     * 返回@RequestMapping对象的value或path的第一个值，作为路径。
     * @param requestMapping
     * @return
     */
    private String getRequestMappingUrl(RequestMapping requestMapping) {
        if (requestMapping == null) {
            return null;
        }
        // path is preferred, and value is used when path is empty.
        String[] paths = (requestMapping.path() == null || requestMapping.path().length == 0) ? requestMapping.value() : requestMapping.path();
        return (paths != null && paths.length > 0) ? paths[0] : null;
    }

    private RestTemplate buildRestTemplate() {
        RestTemplate restTemplate = null;
        // Falls back to the application context when no bean factory was injected.
        ListableBeanFactory beanFactory = BeanUtils.ifnull(this.beanFactory, Context.getApplicationContext());
        if (beanFactory != null) {
            // The bean name is read from configuration, with a default; a missing bean or a bean
            // of the wrong type is ignored, and the shared default is used.
            String beanName = Config.getProperty("cloudsmart-web-client.restTemplateBeanName", "cloudsmart-web-client.restTemplate");
            try {
                restTemplate = beanFactory.getBean(beanName, RestTemplate.class);
            } catch (Exception ignored) {
            }
        }
        if (restTemplate == null) {
            if (DEFAULT != null)
                restTemplate = DEFAULT;
            if (restTemplate == null) {
                synchronized (HttpClientAdapter.class) {
                    // Checked again under the lock so that only one default template is ever
                    // built.
                    if (DEFAULT != null)
                        return DEFAULT;
                    SpringRestTemplateBuilder builder = new SpringRestTemplateBuilder();
                    builder.uriTemplateHandler(new DefaultUriBuilderFactory());
                    if (beanFactory != null) {
                        // ClientRequestInterceptor beans are registered first, then the
                        // interceptors set on this adapter. These apply only to the instance that
                        // builds the shared default.
                        Collection<ClientRequestInterceptor> cris = beanFactory.getBeansOfType(ClientRequestInterceptor.class).values();
                        builder.interceptors(cris);
                    }
                    builder.interceptors(interceptors);
                    DEFAULT = restTemplate = builder.build();
                }
            }
        }
        return restTemplate;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // The cast requires a ListableBeanFactory; any other factory type throws
        // ClassCastException.
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }
}
