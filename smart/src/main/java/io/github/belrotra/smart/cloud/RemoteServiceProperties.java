/*
 * Keeps a table of remote service instances keyed by upper-cased id, alongside the ids in the
 * order they were added. Entries come from name=URL strings through setProperties, setList,
 * parseItem and addItem, or from a ready map through setServicesMap; the bulk setters replace the
 * whole table, while addItem adds to it.
 */
package io.github.belrotra.smart.cloud;

import io.github.belrotra.smart.utils.ResourceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class RemoteServiceProperties {
    //RemoteServiceInstance
    private Map<String, RemoteServiceInstance> services = new HashMap<String, RemoteServiceInstance>(1);
    /**
     * May list an id twice when addItem gets the same id again, while the map keeps only the last
     * URL.
     */
    private List<String> servicesList = new ArrayList<String>(1);

    /**
     * Returns remote services list
     *
     * @return remote services list
     */
    public List<String> getServices() {
        return Collections.unmodifiableList(servicesList);
    }

    /**
     * Adds service list
     *
     * @param targetList
     */
    public void addServiceListTo(List<String> targetList) {
        targetList.addAll(servicesList);
    }

    public RemoteServiceInstance getService(String serviceId) {
        // Ids are stored upper-cased, so lookup ignores letter case.
        serviceId = serviceId.toUpperCase();
        return services.get(serviceId);
    }

    /**
     *  设置远程服务列表
     * @param properties 远程服务列表，以 ',' 分隔
     */
    public void setProperties(String properties) {
        if (!StringUtils.isEmpty(properties)) {
            String[] array = ResourceUtils.tokenizeToStringArray(properties);
            setList(Arrays.asList(array));
        }
    }

    /**
     *  设置远程服务列表
     * @param list 远程服务列表，每个 item 的格式为: serviceName=URL
     */
    public void setList(List<String> list) {
        // An empty list keeps the current table; otherwise both collections are replaced before
        // parsing.
        if (!CollectionUtils.isEmpty(list)) {
            services = new HashMap<String, RemoteServiceInstance>(list.size());
            servicesList = new ArrayList<String>(list.size());
            for (String item : list) {
                parseItem(item);
            }
        }
    }

    public void parseItem(String item) {
        int idx = item.indexOf('=');
        if (idx > 0) {
            String service = item.substring(0, idx);
            String url = item.substring(idx + 1);
            addItem(service, url);
        }
    }

    /**
     * Adds item
     *
     * @param serviceId serviceId
     * @param url       url
     */
    public void addItem(String serviceId, String url) {
        // Spring's Assert throws IllegalArgumentException on a null or empty argument, as
        // URI.create does on a malformed URL.
        Assert.hasLength(serviceId, "service is required");
        Assert.hasLength(url, "url is required");
        serviceId = serviceId.toUpperCase();
        URI uri = URI.create(url);

        services.put(serviceId, RemoteServiceInstance.createServiceInstance(serviceId, uri));
        servicesList.add(serviceId);

    }

    public void setServicesMap(Map<String, RemoteServiceInstance> services) {
        if (services != null) {
            this.services = new HashMap<String, RemoteServiceInstance>(services.size());
            this.servicesList = new ArrayList<String>(services.size());
            for (Map.Entry<String, RemoteServiceInstance> entry : services.entrySet()) {
                // Values are kept as given; keys differing only in case share one map entry but
                // are each listed.
                String svc = entry.getKey().toUpperCase();
                this.services.put(svc, entry.getValue());
                this.servicesList.add(svc);
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, RemoteServiceInstance> getServicesMap() {
        return services;
    }

}
