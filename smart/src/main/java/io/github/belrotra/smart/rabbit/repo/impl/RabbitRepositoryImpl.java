/*
 * Implements the repository on top of a ChannelManager that is built from the connection settings.
 * Send turns the body into text, logs it and publishes it as UTF-8 bytes. Subscribe registers a
 * MessageConsumer with manual acknowledgement and a prefetch of one. Both run their channel work
 * through doInChannel, and shutdown through destroy or close closes the manager.
 */
package io.github.belrotra.smart.rabbit.repo.impl;

import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.rabbit.ConsumerOptions;
import io.github.belrotra.smart.rabbit.MessageListener;
import io.github.belrotra.smart.rabbit.QueueOptions;
import io.github.belrotra.smart.rabbit.RabbitMessage;
import io.github.belrotra.smart.rabbit.repo.RabbitRepository;
import io.github.belrotra.smart.rabbit.utils.ChannelManager;
import io.github.belrotra.smart.rabbit.utils.MessageConsumer;
import io.github.belrotra.smart.rabbit.utils.RabbitUtils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.util.Assert;

public class RabbitRepositoryImpl implements RabbitRepository, BeanNameAware {
    /**
     * The logger is named after the RabbitRepository interface and is also handed to the
     * ChannelManager and to each MessageConsumer.
     */
    private static final Logger logger = LoggerFactory.getLogger(RabbitRepository.class);

    private final ChannelManager cm;

    public RabbitRepositoryImpl(String uriOrAddresses) {
        this(uriOrAddresses, null, null, null);
    }

    /**
     * @param uriOrAddresses 仅有一个连接地址，则连接地址以amqp://开头，否则地址间以","分割
     * @param virtualHost    虚拟域
     * @param username       连接用户名
     * @param password       连接密码
     */
    public RabbitRepositoryImpl(String uriOrAddresses, String virtualHost, String username, String password) {
        // The two nulls in the short constructor pass a null virtual host, username and password
        // through to the ChannelManager.
        this.cm = new ChannelManager(uriOrAddresses, virtualHost, username, password, null, logger);
    }


    @Override
    public void setBeanName(String beanName) {
        // The Spring bean name is passed on to the channel manager.
        cm.setName(beanName);
    }

    @Override
    public void send(final QueueOptions options, final RabbitMessage<?> message) {
        Assert.notNull(options, "queue options can't be null");
        Assert.notNull(message, "message can't be null!");
        final Object body = message.getBody();
        // The text is built once, before the channel callback, so the same string is logged and
        // published.
        final String txtBody = toString(body);
        if (logger.isInfoEnabled()) {
            logger.info("send {}->{} with message:\r\n{}", options.getQueue(), options.getExchange(), txtBody);
        }
        cm.doInChannel(options, channel -> {
            // The exchange and routing key come from the options; the queue name is used only for
            // logging and for doInChannel.
            channel.basicPublish(options.getExchange(), options.getRoutingKey(),
                    RabbitUtils.buildBasicProperties(message.getProperties()),
                    txtBody.getBytes(StandardCharsets.UTF_8));
            return null;
        });
    }

    @Override
    public void subcribe(final ConsumerOptions options, final MessageListener<?> listener) {
        Assert.notNull(options, "queue options can't be null");
        Assert.notNull(listener, "message listener can't be null!");
        cm.doInChannel(options, channel -> {
            // A prefetch of 1 means this channel receives no new delivery until the current one is
            // acknowledged.
            channel.basicQos(1);
            // autoAck is false, so MessageConsumer gets the channel to acknowledge each message;
            // the type and limit from the options go with it.
            channel.basicConsume(options.getQueue(), false, options.getConsumerArguments(), new MessageConsumer(channel, listener, options.getMessageType(), options.getMaxConsumeCount(), logger));
            return null;
        });
    }

    @Override
    public void destroy() throws Exception {
        cm.close();
    }

    @Override
    public void close() throws Exception {
        // close and destroy share one path, so AutoCloseable use and Spring shutdown both close
        // the channel manager.
        destroy();
    }

    private String toString(Object body) {
        // A String body is sent as is and a null body as an empty message; any other body is
        // serialized to JSON, so a consumer receives text in every case.
        if (body instanceof String) {
            return (String) body;
        } else if (body == null) {
            return "";
        } else {
            return JSON.serialize(body);
        }
    }
}
