package io.github.belrotra.smart.cloud;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

/**
 * Active only when remote.pub is set and is not the literal "false".
 */
@Configuration
@ConditionalOnExpression(value="!'${remote.pub:false}'.equals('false')")
public class RemotePubServiceConfiguration {

    @Bean
    public RemoteServiceProperties remotePubServiceConfig(@Value("${remote.pub}") String pubService) {
        RemoteServiceProperties remoteServiceConfig = new RemoteServiceProperties();
        // Format "a,b=URL" maps each listed id to that URL. A value without '=' (or starting with
        // it) is used as the URL for the three default pub-* ids.
        int idx = pubService.indexOf('=');
        if (idx > 0) {
            String services = pubService.substring(0, idx);
            String url = pubService.substring(idx + 1);
            String[] items = StringUtils.tokenizeToStringArray(services, ",");
            for (String item : items) {
                remoteServiceConfig.addItem(item, url);
            }
        } else {
            remoteServiceConfig.addItem("pub-sys", pubService);
            remoteServiceConfig.addItem("pub-bas", pubService);
            remoteServiceConfig.addItem("pub-util", pubService);
        }
        return remoteServiceConfig;
    }

}
