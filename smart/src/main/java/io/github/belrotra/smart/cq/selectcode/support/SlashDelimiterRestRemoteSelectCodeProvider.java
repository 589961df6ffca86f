/*
 * Splits a code type at its last slash into a service address and the remote code type, returning
 * a RestRemoteSelectCode, or null when there is nothing to split.
 */
package io.github.belrotra.smart.cq.selectcode.support;

import io.github.belrotra.smart.cq.selectcode.provider.SelectCodeProvider;

import org.springframework.core.Ordered;
import org.springframework.util.StringUtils;

/**
 * {@link SelectCodeProvider} 以最后一个/分割codeType，前部为服务，后部为codeType
 * eg：codeType=WSD_USER/user
 *      service = "http://WSD_USER/WSD_USER"
 *    codeType=http://WSD_USER/user
 *      service = "http://WSD_USER"
 *
 * @see String#lastIndexOf(int)
 */
public class SlashDelimiterRestRemoteSelectCodeProvider implements SelectCodeProvider, Ordered {

    private int order = 10;

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public RestRemoteSelectCode getSelectCode(String codeType) {
        if (StringUtils.isEmpty(codeType)) {
            return null;
        }
        int idx = codeType.lastIndexOf('/');
        // A missing slash or a trailing slash leaves no code type after the split, so the method
        // returns null.
        if (idx == -1 || codeType.charAt(codeType.length()-1) == '/') {
            return null;
        }
        String service = codeType.substring(0, idx);
        if (service.indexOf('/') == -1) {
            StringBuilder serviceBuilder = new StringBuilder();
            serviceBuilder.append(service.toUpperCase()).append('/').append(service);
            if (!service.startsWith("http")) {
                serviceBuilder.insert(0, "http://");
            }
            service = serviceBuilder.toString();
        }
        String ct = codeType.substring(idx+1);
        RestRemoteSelectCode sc = new RestRemoteSelectCode();
        sc.setCodeType(ct);
        sc.setService(service);
        return sc;
    }
}
