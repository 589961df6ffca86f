/*
 * Fallback instance that uses the service id as host on port 80, marked direct so its URIs stay
 * unchanged.
 */
package io.github.belrotra.smart.cloud;

import org.springframework.cloud.client.DefaultServiceInstance;

public class DirectServiceInstance extends DefaultServiceInstance {

    public DirectServiceInstance(String serviceId) {
        // 默认为接口为80端口
        super(serviceId, serviceId, 80, false);
        // 作为标记
        this.getMetadata().put("direct", "1");
    }
}
