package io.github.belrotra.smart.rabbit;

import io.github.belrotra.smart.rabbit.repo.RabbitRepository;
import io.github.belrotra.smart.rabbit.repo.impl.RabbitRepositoryImpl;

import java.util.Collection;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This is loaded only when spring.rabbitmq.uri is set. Username, password and vhost default to
 * empty strings, which leaves them unset on the connection.
 */
@Configuration
@ConditionalOnProperty(name = "spring.rabbitmq.uri")
public class RabbitConfiguration {

    @Bean(name = "cloudsmart-rabbit.RabbitRepository")
    public RabbitRepository rabbitRepository(@Value("${spring.rabbitmq.uri}") String uri, @Value("${spring.rabbitmq.username:}") String username, @Value("${spring.rabbitmq.password:}") String password, @Value("${spring.rabbitmq.vhost:}") String vhost) {
        // The constructor takes vhost before username and password, unlike the order of this
        // method's parameters.
        return new RabbitRepositoryImpl(uri, vhost, username, password);
    }

    @Bean(name = "cloudsmart-rabbit.consumerSmartInitializing")
    public SmartInitializingSingleton consumerSmartInitializing(final ApplicationContext applicationContext, final RabbitRepository rabbitRepo) {
        return new SmartInitializingSingleton() {

            @Override
            public void afterSingletonsInstantiated() {
                // This runs after all singletons exist, so each MessageListener bean is subscribed
                // exactly once, whatever order the beans were created in.
                Collection<MessageListener> listeners = applicationContext.getBeansOfType(MessageListener.class).values();
                for (MessageListener<?> listener : listeners) {
                    rabbitRepo.subcribe(listener);
                }
            }
        };
    }

}
