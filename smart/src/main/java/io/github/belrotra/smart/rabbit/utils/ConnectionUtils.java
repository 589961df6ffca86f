/*
 * Builds Lyra ConnectionOptions from either an AMQP URI or an address list, applies optional
 * credentials and virtual host, and opens recovering connections from them. Every options object
 * passes through connectionOptions, which installs a consumer thread pool when none is set and
 * turns off the client library's own recovery. defaultConfig supplies the retry policy used
 * whenever a caller passes no Config.
 */
package io.github.belrotra.smart.rabbit.utils;

import com.rabbitmq.client.Connection;

import io.github.belrotra.smart.utils.BeanUtils;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.config.RecoveryPolicy;
import net.jodah.lyra.util.Duration;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class ConnectionUtils {

    private static ConnectionOptions connectionOptions() {
        return connectionOptions(new ConnectionOptions());
    }

    /**
     * The executor is created only when absent, so createConnection can apply this again to
     * options already built here without creating a second pool.
     */
    private static ConnectionOptions connectionOptions(ConnectionOptions options) {
        if (options.getConsumerExecutor() == null) {
            ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
            taskExecutor.setThreadNamePrefix("rabbitmq-consumer-");
            // The core pool keeps Spring's default size, so extra threads start only once 5 tasks
            // are waiting in the queue, up to 1000 threads.
            taskExecutor.setMaxPoolSize(1000);
            taskExecutor.setQueueCapacity(5);
            // afterPropertiesSet initializes the underlying pool; getThreadPoolExecutor fails if
            // it is called before initialization.
            taskExecutor.afterPropertiesSet();
            options.withConsumerExecutor(taskExecutor.getThreadPoolExecutor());
        }
        // Lyra recovers connections and consumers; the client's own recovery would double them
        options.getConnectionFactory().setAutomaticRecoveryEnabled(false);
        options.getConnectionFactory().setTopologyRecoveryEnabled(false);
        return options;
    }

    /**
     * Recovery is retried at most 20 times, with the wait starting at 1 second and growing to at
     * most 30 seconds between attempts.
     */
    public static Config defaultConfig() {
        Config config = new Config();
        config.withRecoveryPolicy(
                new RecoveryPolicy()
                        .withBackoff(Duration.seconds(1), Duration.seconds(30)).withMaxAttempts(20)
        );
        return config;
    }

    /**
     * For example, with spring.application.name set to orders and a blank name, the result is
     * orders#cloudsmart-app. Without that property the result is just the name.
     */
    public static String connectionName(String name) {
        if (StringUtils.isEmpty(name)) {
            name = "cloudsmart-app";
        }
        String appName = io.github.belrotra.smart.config.Config.getProperty("spring.application.name");
        if (StringUtils.isEmpty(appName)) {
            return name;
        }
        return new StringBuilder(appName).append('#').append(name).toString();
    }

    /**
     * Any exception other than IllegalStateException is wrapped in one, so callers only ever see
     * that single unchecked type.
     */
    public static ConnectionOptions createConnectionOptionsByUri(String uri, String virtualHost,
                                                                 String username, String password) {
        try {
            ConnectionOptions options = connectionOptions().withUri(uri);
            // Each setting is applied only when non-empty, so a blank argument keeps whatever
            // value the options already hold.
            if (!StringUtils.isEmpty(username)) {
                options.withUsername(username);
            }
            if (!StringUtils.isEmpty(password)) {
                options.withPassword(password);
            }
            if (!StringUtils.isEmpty(virtualHost)) {
                options.withVirtualHost(virtualHost);
            }
            return options;
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The address string is passed to Lyra unchanged; credentials and virtual host follow the same
     * only-when-non-empty rule as the URI variant.
     */
    public static ConnectionOptions createConnectionOptionsByAddresses(String addresses, String virtualHost,
                                                                       String username, String password) {
        ConnectionOptions options = connectionOptions();
        options.withAddresses(addresses);
        if (!StringUtils.isEmpty(username)) {
            options.withUsername(username);
        }
        if (!StringUtils.isEmpty(password)) {
            options.withPassword(password);
        }
        if (!StringUtils.isEmpty(virtualHost)) {
            options.withVirtualHost(virtualHost);
        }
        return options;
    }

    public static ConnectionOptions createConnectionOptionsByUriOrAddresses(String uriOrAddresses, String virtualHost,
                                                                            String username, String password) {
        Assert.hasLength(uriOrAddresses, "uriOrAddresses is required");
        if (uriOrAddresses.indexOf("://") > 0) {
            return createConnectionOptionsByUri(uriOrAddresses, virtualHost, username, password);
        }
        return createConnectionOptionsByAddresses(uriOrAddresses, virtualHost, username, password);
    }

    /**
     * connectionOptions is applied again so that options built elsewhere also get an executor and
     * disabled client recovery, and a null config becomes defaultConfig. Any failure, including
     * one to reach the broker, surfaces as IllegalStateException.
     */
    public static Connection createConnection(ConnectionOptions options, Config config) {
        try {
            return Connections.create(connectionOptions(options),
                    BeanUtils.ifnull(config, defaultConfig()));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
