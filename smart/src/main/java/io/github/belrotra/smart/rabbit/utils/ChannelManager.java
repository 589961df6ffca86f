/*
 * Opens one recovering Lyra connection when it is first needed and hands out channels on which the
 * requested queue and exchange are already declared and bound. Callers go through doInChannel,
 * which builds the channel, runs a ChannelCallback on it, and then closes it, except when the
 * options are ConsumerOptions, in which case the channel is left open. Every channel shares the
 * one connection, which is created under the instance lock. close tears down the connection and
 * shuts down the consumer executor held by the options.
 */
package io.github.belrotra.smart.rabbit.utils;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;

import io.github.belrotra.smart.rabbit.ConsumerOptions;
import io.github.belrotra.smart.rabbit.QueueOptions;

import java.io.IOException;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.config.Config;

import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ChannelManager {

    private final Logger logger;

    /**
     * Volatile so that close sees the connection published by the synchronized getConnection; it
     * stays null until the first channel is requested.
     */
    private volatile Connection connection;

    private final ConnectionOptions options;

    private final Config config;

    public ChannelManager(String uriOrAddresses, Logger logger) {
        this(uriOrAddresses, null, null, null, null, logger);
    }

    public ChannelManager(String uriOrAddresses, String virtualHost, String username, String password, Config config, Logger logger) {
        this(ConnectionUtils.createConnectionOptionsByUriOrAddresses(uriOrAddresses, virtualHost, username, password),
                config, logger);
    }

    /**
     * A null config falls back to ConnectionUtils.defaultConfig, so config is never null after
     * construction.
     */
    public ChannelManager(ConnectionOptions options, Config config, Logger logger) {
        this.options = options;
        if (config == null) {
            this.config = ConnectionUtils.defaultConfig();
        } else {
            this.config = config;
        }
        this.logger = logger;
    }

    /**
     * This changes the shared options, and the connection is built from them only once, so call it
     * before the first doInChannel for the name to take effect.
     */
    public void setName(String name) {
        this.options.withName(ConnectionUtils.connectionName(name));
    }

    /**
     * Creates the connection at most once per instance and never replaces it afterwards; recovery
     * is left to Lyra's policy.
     */
    private synchronized Connection getConnection() {
        Connection conn = connection;
        if (conn == null) {
            conn = ConnectionUtils.createConnection(options, config);
        }
        connection = conn;
        return conn;
    }

    /**
     * Declares the queue first, then the exchange, then binds the queue with the single routing
     * key plus each key in routingKeys. Binding happens only when both names are non-empty.
     */
    private Channel createChannel(QueueOptions options) throws Exception {
        Channel channel = getConnection().createChannel();
        String queue = options.getQueue();
        if (!StringUtils.isEmpty(queue)) {
            // The declare helpers may return a different channel, so the reference is reassigned
            // before the channel is used again.
            channel = tryDeclareQueue(channel, options);
        }
        String exchange = options.getExchange();
        if (!StringUtils.isEmpty(exchange)) {
            channel = tryDeclareExchange(channel, options);
            if (!StringUtils.isEmpty(queue)) {
                channel.queueBind(queue, exchange, options.getRoutingKey(), options.getRoutingArguments());
                if (!CollectionUtils.isEmpty(options.getRoutingKeys())) {
                    for (String routingKey : options.getRoutingKeys()) {
                        channel.queueBind(queue, exchange, routingKey, options.getRoutingArguments());
                    }
                }
            }
        }
        return channel;
    }

    /**
     * A failed declaration closes the channel under AMQP, for example when the queue already
     * exists with other arguments. The channel is therefore closed and a fresh one opened, and
     * work goes on without the declaration.
     */
    private Channel tryDeclareQueue(Channel channel, QueueOptions options) throws Exception {
        try {
            channel.queueDeclare(options.getQueue(), options.isDurable(), options.isExclusive(), options.isAutoDelete(), options.getQueueArguments());
        } catch (Exception ex) {
            try {
                channel.close();
            } catch (Exception e) {
            }
            channel = getConnection().createChannel();
        }
        return channel;
    }

    /**
     * Same recovery as tryDeclareQueue: a failed exchange declaration swaps in a new channel
     * instead of propagating the error.
     */
    private Channel tryDeclareExchange(Channel channel, QueueOptions options) throws Exception {
        try {
            channel.exchangeDeclare(options.getExchange(), options.getType());
        } catch (Exception ex) {
            try {
                channel.close();
            } catch (Exception e) {
            }
            channel = getConnection().createChannel();
        }
        return channel;
    }

    /**
     * Any failure, from channel setup or from the callback, is logged and rethrown wrapped in
     * IllegalStateException.
     */
    public <T> T doInChannel(QueueOptions options, ChannelCallback<T> callback) {
        Channel channel = null;
        try {
            channel = createChannel(options);
            return callback.doInChannel(channel);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new IllegalStateException(ex);
        } finally {
            // Channels built for ConsumerOptions stay open for the caller to keep using; all
            // others are closed here, even when the callback throws.
            if (!(options instanceof ConsumerOptions)) {
                closeChannel(channel);
            }
        }
    }

    /**
     * Also shuts down the consumer executor from the options, which ConnectionUtils installs when
     * none was supplied.
     */
    public void close() throws Exception {
        if (connection != null) {
            closeConnection(connection);
        }
        if (options.getConsumerExecutor() != null) {
            options.getConsumerExecutor().shutdown();
        }
    }

    /**
     * Close failures are never rethrown. An already closed connection is ignored silently, and
     * anything else is only logged at debug level.
     */
    private void closeConnection(final Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (AlreadyClosedException ex) {
            } catch (Exception ex) {
                logger.debug("Ignoring Connection exception - assuming already closed: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Never throws. AlreadyClosedException is ignored silently and every other failure is logged
     * at debug level, which makes it usable in finally blocks.
     */
    public void closeChannel(final Channel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (AlreadyClosedException ex) {
            } catch (IOException ex) {
                logger.debug("Could not close RabbitMQ Channel", ex);
            } catch (ShutdownSignalException sig) {
                logger.debug("Unexpected exception on closing RabbitMQ Channel", sig);
            } catch (Exception ex) {
                logger.debug("Unexpected exception on closing RabbitMQ Channel", ex);
            }
        }
    }
}
