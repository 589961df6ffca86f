/*
 * Consumes deliveries for one MessageListener. Each body is decoded as UTF-8, turned into the
 * listener's message type, passed to onMessage and then acknowledged. A failure nacks the message
 * with requeue and counts it, under a per-message id, in a static cache shared by every consumer.
 * Once the count exceeds maxConsumeCount, the next redelivery is acked without reaching the
 * listener. A user carried in the currentUser header is placed in the context for the length of
 * the listener call.
 */
package io.github.belrotra.smart.rabbit.utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.rabbit.MessageListener;
import io.github.belrotra.smart.rabbit.RabbitMessage;
import io.github.belrotra.smart.utils.BeanUtils;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class MessageConsumer extends DefaultConsumer {

    /**
     * Holds failure counts per message id for all consumer instances. An entry disappears 30
     * minutes after its last access, or when more than 5000 ids are held, and that message's count
     * starts over.
     */
    private static final Cache<String, Integer> FAILED_CACHE =
            CacheBuilder.newBuilder().maximumSize(5000).expireAfterAccess(30, TimeUnit.MINUTES).build();

    private final Logger logger;

    private final MessageListener<Object> listener;

    //MessageListener<X> X 取泛型类型;[可能为空]
    private final Type messageType;

    //最终消费Json转化类型;[可能为空]
    private final Type bodyType;

    /**
     * Zero or less turns off failure counting in cacheFailed, so failed messages are requeued and
     * retried indefinitely.
     */
    private final int maxConsumeCount;

    public MessageConsumer(final Channel channel, MessageListener<?> listener,
                           Type messageType,
                           int maxConsumeCount,
                           final Logger logger) {
        super(channel);
        this.logger = logger;
        this.listener = (MessageListener<Object>) listener;
        // A null type is resolved from the listener class through RabbitUtils.getMessageType,
        // which can itself return null.
        if (messageType == null) {
            messageType = RabbitUtils.getMessageType(listener);
        }
        this.messageType = messageType;
        this.bodyType = getBodyType(messageType);
        this.maxConsumeCount = maxConsumeCount;
    }

    /**
     * Returns T only when the message type is RabbitMessage<T>. A plain class or any other generic
     * type yields null, which means the JSON is treated as the whole message.
     */
    private Type getBodyType(Type messageType) {
        Type bodyType = null;

        ParameterizedType pType = BeanUtils.of(messageType, ParameterizedType.class);
        Type[] argTypes;
        if (pType != null && pType.getRawType().equals(RabbitMessage.class)
                && (argTypes = pType.getActualTypeArguments()) != null && argTypes.length > 0) {
            //在RabbitMessage泛型的情况下，参数本Json类型为：body
            bodyType = argTypes[0];
        }
        return bodyType;
    }

    /**
     * Closes the consumer's channel once the broker confirms cancellation; errors are printed
     * rather than rethrown.
     */
    @Override
    public void handleCancelOk(String consumerTag) {
        try {
            getChannel().close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope,
                               AMQP.BasicProperties properties, byte[] body) throws IOException {
        // A null body becomes an empty string, which the listener later receives as null.
        String json = body != null ? new String(body, StandardCharsets.UTF_8) : "";
        String uid = genUniqueId(consumerTag, envelope, properties, json);
        logger.info("Message {} Delived \r\n:{}", uid, json);

        Channel channel = getChannel();
        // A message that has already failed too often is acked, which removes it from the queue
        // instead of letting it be redelivered again.
        if (!canConsume(uid)) {
            channel.basicAck(envelope.getDeliveryTag(), false);
            logger.info("Message {} is ignored", uid);
            return;
        }
        boolean hasUser = false;
        try {
            UserSessionModel usm = RabbitUtils.getCurrentUser(properties);
            if (usm != null) {
                Context.currentUserDelegate().setCurrentUser(usm);
                hasUser = true;
            }
            if (StringUtils.isEmpty(json)) {
                listener.onMessage(null);
            } else {
                // Only text starting with { or [ is parsed as JSON; anything else is treated as a
                // scalar value.
                if (json.charAt(0) == '{' || json.charAt(0) == '[') {
                    Object obj;
                    if (bodyType != null) {
                        //传入了泛型
                        obj = JSON.deSerialize(bodyType, json);

                        RabbitMessage<Object> rm = new RabbitMessage<>();
                        rm.setProperties(properties);
                        rm.setBody(obj);
                        obj = rm;
                    } else {
                        obj = JSON.deSerialize(messageType, json);
                    }
                    listener.onMessage(obj);
                } else {
                    // Non-JSON text is converted only when the target is a plain Class. For a
                    // generic or unresolved type the listener is not called, yet the message is
                    // still acked below.
                    Type type = BeanUtils.ifnull(bodyType, messageType);
                    if (type instanceof Class) {
                        Object obj = BeanUtils.convert(json, (Class) type);
                        if (bodyType != null) {
                            RabbitMessage<Object> rm = new RabbitMessage<>();
                            rm.setProperties(properties);
                            rm.setBody(obj);
                            obj = rm;
                        }
                        listener.onMessage(obj);
                    }
                }
            }
            // The ack is sent only after the listener returns normally, so a crash before this
            // point leaves the message unacked and the broker can redeliver it.
            channel.basicAck(envelope.getDeliveryTag(), false);
        } catch (Throwable throwable) {
            cacheFailed(uid);
            logger.error(throwable.getMessage(), throwable);

            channel.basicNack(envelope.getDeliveryTag(), false, true);
        } finally {
            // The user is cleared only when this call installed one from the headers.
            if (hasUser) {
                Context.currentUserDelegate().cleanCurrentUser();
            }
        }
    }

    /**
     * Example: with maxConsumeCount 3, the listener gets the message while its count is 0 through
     * 3, so four failed attempts are allowed and the fifth delivery is acked and dropped.
     */
    private boolean canConsume(String id) {
        Integer value = FAILED_CACHE.getIfPresent(id);
        return value == null || value <= maxConsumeCount;
    }

    /**
     * The first failure stores 1, since the loader supplies 0 and the put adds one. The lock on
     * the listener keeps concurrent failures for the same listener from losing an increment
     * between the read and the put.
     */
    private void cacheFailed(String id) {
        if (maxConsumeCount > 0) {
            synchronized (listener) {
                try {
                    Integer value = FAILED_CACHE.get(id, () -> 0);
                    FAILED_CACHE.put(id, value + 1);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds an id that stays the same across redeliveries: the consumer tag plus the messageId
     * when one is present, otherwise the exchange plus the body, or the body's MD5 hex when it is
     * 33 characters or longer. Example: tag ctag-1, no messageId, exchange ex and body 42 give
     * ctag-1_ex_42.
     */
    private String genUniqueId(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, String body) {
        StringBuilder builder = new StringBuilder();
        builder.append(consumerTag).append('_');
        String messageId = properties.getMessageId();
        if (!StringUtils.isEmpty(messageId)) {
            builder.append(messageId);
        } else {
            builder.append(envelope.getExchange()).append('_');
            if (!StringUtils.isEmpty(body)) {
                if (body.length() < 33) {
                    builder.append(body);
                } else {
                    builder.append(DigestUtils.md5Hex(body));
                }
            }
        }
        return builder.toString();
    }

}
