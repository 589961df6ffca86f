/*
 * Adds only the service property to its remote select-code base; nothing here checks it.
 */
package io.github.belrotra.smart.cq.selectcode.support;

/**
 * 通过Rest服务获取的远程下拉码，service为服务名称或服务URI
 */
public class RestRemoteSelectCode extends BaseRemoteSelectCode {

    private String service;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }
}
