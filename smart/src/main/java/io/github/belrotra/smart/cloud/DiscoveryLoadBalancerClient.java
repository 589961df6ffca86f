/*
 * Resolves service ids for load-balanced calls in three steps: a table of configured remote
 * services, then Ribbon's registry lookup, then a last-resort instance whose host is the id
 * itself. Once Spring has injected the context, afterPropertiesSet merges every
 * RemoteServiceProperties bean into the shared table that choose, getInstances and getServices
 * read. Remote entries get their URI rewritten to the configured address, direct ones keep the
 * caller's URI, and both skip Ribbon's execution path.
 */
package io.github.belrotra.smart.cloud;

import io.github.belrotra.smart.json.JSON;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequest;
import org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 服务发现客户端
 * <p/>
 * 如果未找到服务信息，则采用 serviceID 作为 IP 地址。
 * 也适应直接采用 IP 地址调用的情况
 *
 */
@SuppressWarnings("all")
public class DiscoveryLoadBalancerClient extends RibbonLoadBalancerClient implements DiscoveryClient,
        InitializingBean, Ordered, ApplicationContextAware {
    private static Logger log = LoggerFactory.getLogger(DiscoveryLoadBalancerClient.class);
    /**
     * Shared lookup table, empty until afterPropertiesSet fills it, so earlier calls fall through
     * to Ribbon or the direct fallback.
     */
    private RemoteServiceProperties services = new RemoteServiceProperties();
    private ApplicationContext applicationContext;

    public DiscoveryLoadBalancerClient(SpringClientFactory clientFactory) {
        super(clientFactory);
    }

    /**
     * 从远程服务列表中选择服务
     *
     * @param serviceId the name of the service to choose an instance for
     * @return choose ServiceInstance
     */
    @Override
    public ServiceInstance choose(String serviceId) {
        log.info("remote service:{}", JSON.serialize(services.getServices()));
        log.info("choose:{}", serviceId);
        //先从配置文件指定的远程服务中获取
        ServiceInstance service = this.services.getService(serviceId);
        // The lookup above ignores letter case because ids are stored upper-cased, e.g. 'pub-sys'
        // finds a 'PUB-SYS' entry.
        if (service == null) {
            //从服务注册中心查找
            log.info("choose:{} not found from remote,and try to choose from eureka.", serviceId);
            service = super.choose(serviceId);
            if (service == null) {
                log.info("choose:{} not found from eureka", serviceId);
            } else {
                log.info("service info: host:{},port:{}", service.getHost(), service.getPort());
            }
        }
        if (service == null) {
            //以serviceId作为HOST来进行请求
            log.info("choose:{} not found from remote,and try serviceId as host.", serviceId);
            service = new DirectServiceInstance(serviceId);

        }
        return service;
    }

    /**
     * 重构 URI
     *
     * @param instance
     * @param original
     * @return
     */
    @Override
    public URI reconstructURI(ServiceInstance instance, URI original) {
        URI uri = doReconstructURI(instance, original);
        log.info("reconstructURI from:{} to {}", original, uri);
        return uri;
    }

    /**
     * Metadata flags are checked before the concrete class, so any instance carrying remote=1 or
     * direct=1 gets the same treatment; all others go to Ribbon's rewrite.
     */
    public URI doReconstructURI(ServiceInstance instance, URI original) {
        Map<String, String> meta = instance.getMetadata();
        if (meta != null) {
            if ("1".equals(meta.get("remote"))) {
                return reconstructURIWithService(instance, original);
            } else if ("1".equals(meta.get("direct"))) {
                return original;
            }
        }

        if (instance instanceof RemoteServiceInstance) {
            return reconstructURIWithService(instance, original);
        } else if (instance instanceof DirectServiceInstance) {
            return original;
        }
        return super.reconstructURI(instance, original);
    }

    protected URI reconstructURIWithService(ServiceInstance instance, URI original) {
        String host = instance.getHost();
        int port = instance.getPort();
        String scheme = instance.getScheme();
        // An original with no explicit port reports -1 and so never matches an instance port of 0
        // or more here.
        if (host.equals(original.getHost()) && port == original.getPort()
                && scheme.equals(original.getScheme())) {
            return original;
        }

        scheme = (scheme != null) ? scheme : original.getScheme();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://");

            if (!StringUtils.isEmpty(original.getRawUserInfo())) {
                sb.append(original.getRawUserInfo()).append("@");
            }
            sb.append(host);

            if (port >= 0) {
                sb.append(":").append(port);
            }

            sb.append(original.getRawPath());

            if (!StringUtils.isEmpty(original.getRawQuery())) {
                sb.append("?").append(original.getRawQuery());
            }
            if (!StringUtils.isEmpty(original.getRawFragment())) {
                sb.append("#").append(original.getRawFragment());
            }
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> T execute(String serviceId, LoadBalancerRequest<T> request)
            throws IOException {
        ServiceInstance serviceInstance = choose(serviceId);
        return execute(serviceId, serviceInstance, request);
    }

    @Override
    public <T> T execute(String serviceId, ServiceInstance serviceInstance,
                         LoadBalancerRequest<T> request) throws IOException {
        // RemoteServiceInstance and DirectServiceInstance both extend DefaultServiceInstance, so
        // their requests are applied straight to the instance.
        if (serviceInstance instanceof DefaultServiceInstance) {
            try {
                return request.apply(serviceInstance);
            } catch (IOException ex) {
                // I/O errors keep their type; Spring's rethrowRuntimeException always throws,
                // passing unchecked ones through and wrapping checked ones, so super.execute below
                // only runs for other instance types.
                throw ex;
            } catch (Exception ex) {
                ReflectionUtils.rethrowRuntimeException(ex);
            }
        }
        return super.execute(serviceId, serviceInstance, request);
    }

    /**
     * Returns description of client.
     *
     * @return returns description of client
     */
    public String description() {
        return "Discovery for " + services.getServices();
    }

    /**
     * 返回所有远程服务实例
     *
     * @param serviceId the name of the service to retrieve instances for
     * @return the list of service instances associated with serviceId
     */
    @Override
    public List<ServiceInstance> getInstances(String serviceId) {
        // Only the configured table is consulted, so the result holds at most one instance and
        // Ribbon-only ids give an empty list.
        ServiceInstance service = services.getService(serviceId);
        if (service != null) {
            return Arrays.asList(service);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> getServices() {
        return services.getServices();
    }

    @Override
    public int getOrder() {
        // Under Spring's Ordered lower values sort first, so -100 comes ahead of beans with higher
        // order values.
        return -100;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Collection<RemoteServiceProperties> properties = applicationContext.getBeansOfType(RemoteServiceProperties.class).values();
        // Local map shadows the field; putAll lets a later bean overwrite an id an earlier one
        // defined.
        Map<String, RemoteServiceInstance> services = new HashMap<String, RemoteServiceInstance>(3);
        for (RemoteServiceProperties props : properties) {
            services.putAll(props.getServicesMap());
        }
        log.info("Remote Service:\r\n{}", services);
        this.services.setServicesMap(services);
    }
}
