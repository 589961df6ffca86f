/*
 * Adds only the service property to its remote query base, with no checks.
 */
package io.github.belrotra.smart.cq.support;

/**
 * 通过Rest服务查询的远程查询信息，service为服务名称或服务URI
 */
public class RestRemoteQueryInfo extends BaseRemoteQueryInfo {

    private String service;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
