/*
 * Static helpers shared by publishing and consuming code. They name queues and exchanges from a
 * system code, build queue TTL and expiry arguments, derive ConsumerOptions from a listener or its
 * RabbitConsumer annotation, and resolve the type a MessageListener expects. The current user
 * travels between services as JSON in the currentUser header: buildBasicProperties writes it when
 * publishing and getCurrentUser reads it back when a message arrives.
 */
package io.github.belrotra.smart.rabbit.utils;

import com.rabbitmq.client.AMQP;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.context.CurrentUserDelegate;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.model.UserBaseModel;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.rabbit.ConsumerOptions;
import io.github.belrotra.smart.rabbit.ConsumerOptionsMessageListener;
import io.github.belrotra.smart.rabbit.MessageListener;
import io.github.belrotra.smart.rabbit.annotation.RabbitConsumer;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class RabbitUtils {

    /**
     * Produces random UUIDs; newMessageId turns them into the messageId that buildBasicProperties
     * sets on every message, and MessageConsumer uses that id to recognize redeliveries.
     */
    private static AlternativeJdkIdGenerator ID_GENERATOR = new AlternativeJdkIdGenerator();

    public static String newMessageId() {
        return ID_GENERATOR.generateId().toString();
    }

    /**
     * Only the system code is lower-cased; for example, ORDERS and Events give orders-Events. A
     * blank input fails with IllegalArgumentException.
     */
    public static String formatName(String sysCode, String name) {
        Assert.hasText(sysCode, "system code can't be null");
        Assert.hasText(name, "name can't be null");

        return new StringBuilder(sysCode.toLowerCase()).append('-').append(name).toString();
    }

    public static Map<String, Object> queueArguments(long ttlSeconds, long expiresSeconds) {
        return queueArguments(ttlSeconds, expiresSeconds, new HashMap<>(2));
    }

    /**
     * Seconds are converted to the milliseconds the broker expects, so ttlSeconds 60 stores
     * x-message-ttl 60000. Zero or negative values leave the key out, and a map passed in is
     * filled in place and returned.
     */
    public static Map<String, Object> queueArguments(long ttlSeconds, long expiresSeconds, Map<String, Object> arg) {
        if (arg == null) {
            arg = new HashMap<>(2);
        }

        if (ttlSeconds > 0) {
            arg.put("x-message-ttl", ttlSeconds * 1000);
        }
        if (expiresSeconds > 0) {
            arg.put("x-expires", expiresSeconds * 1000);
        }
        return arg;
    }

    /**
     * An explicit ConsumerOptionsMessageListener takes precedence. Otherwise the first
     * RabbitConsumer found on the class or one of its superclasses is used, and the result is null
     * when neither exists.
     */
    public static ConsumerOptions getConsumerOptions(MessageListener<?> listener) {
        ConsumerOptionsMessageListener<?> coml = BeanUtils.of(listener, ConsumerOptionsMessageListener.class);
        if (coml != null) {
            return coml.getConsumerOptions();
        }

        Class<?> clazz = listener.getClass();
        ConsumerOptions opts = null;
        while (!clazz.equals(Object.class)) {
            RabbitConsumer ann = clazz.getAnnotation(RabbitConsumer.class);
            if (ann != null) {
                opts = toConsumerOptions(ann);
                break;
            }
            clazz = clazz.getSuperclass();
        }
        return opts;
    }

    /**
     * The queue is named after the current system code, while the exchange uses the annotation's
     * sysCode after placeholder resolution, so a queue of this system can bind to another system's
     * exchange.
     */
    private static ConsumerOptions toConsumerOptions(RabbitConsumer ann) {
        String sysCode = Context.currentUserDelegate().getSystemCode();
        String annSysCode = Config.replacePlaceholders(ann.sysCode());

        ConsumerOptions opts = new ConsumerOptions();
        opts.setQueue(formatName(sysCode, ann.queue()));
        opts.setExchange(formatName(annSysCode, ann.exchange()));
        opts.setType(ann.type());
        opts.setDurable(ann.durable());
        opts.setExclusive(ann.exclusive());
        opts.setAutoDelete(ann.autoDelete());
        opts.setMaxConsumeCount(ann.maxConsumeCounter());

        if (ann.routingKeys() != null && ann.routingKeys().length > 0) {
            opts.setRoutingKeys(Arrays.asList(ann.routingKeys()));
        }
        // An empty map is not set, which leaves the options' own queue arguments in place.
        Map<String, Object> queueArguments = queueArguments(ann.ttl(), ann.expires());
        if (!queueArguments.isEmpty()) {
            opts.setQueueArguments(queueArguments);
        }
        return opts;
    }

    /**
     * First looks for MessageListener among the interfaces declared directly on the user class,
     * with CGLIB subclasses unwrapped, and returns its type argument. When that finds nothing, it
     * takes the generic parameter type of the first non-bridge onMessage method with one argument,
     * and returns null if there is none.
     */
    public static Type getMessageType(MessageListener<?> listener) {
        Class<?> clazz = ClassUtils.getUserClass(listener);
        Class<?>[] intfs = clazz.getInterfaces();
        if (intfs != null && intfs.length > 0) {
            int i = 0;
            boolean found = false;
            for (; i < intfs.length; i++) {
                if (intfs[i].equals(MessageListener.class)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                // getGenericInterfaces lists interfaces in the same order as getInterfaces, so
                // index i selects the matching generic form.
                Type type = clazz.getGenericInterfaces()[i];
                if (type instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) type;
                    Type[] types = pt.getActualTypeArguments();
                    if (types != null && types.length == 1) {
                        return types[0];
                    }
                }
            }
        }
        Method[] methods = clazz.getMethods();
        Type type = null;
        for (Method method : methods) {
            // Bridge methods carry the erased parameter type, so skipping them keeps the concrete
            // one.
            if ("onMessage".equals(method.getName()) && !method.isBridge()) {
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes != null && paramTypes.length == 1) {
                    type = method.getGenericParameterTypes()[0];
                    break;
                }
            }
        }
        return type;
    }

    /**
     * Returns null when the headers are absent or when the currentUser header is missing or empty.
     */
    public static UserSessionModel getCurrentUser(AMQP.BasicProperties properties) {
        UserSessionModel user = null;
        Map<String, Object> headers = properties.getHeaders();
        if (headers != null) {
            // 收到的字符串头为LongString
            String json = Objects.toString(headers.get("currentUser"), null);
            if (!StringUtils.isEmpty(json)) {
                user = JSON.deSerialize(UserSessionModel.class, json);
            }
        }

        return user;
    }

    /**
     * Copies the source properties and sets deliveryMode 2 (persistent) only when it is unset.
     * appId and messageId are always overwritten with the current app id and a newly generated id.
     */
    public static AMQP.BasicProperties buildBasicProperties(AMQP.BasicProperties source) {
        CurrentUserDelegate delegate = Context.currentUserDelegate();
        AMQP.BasicProperties.Builder builder;
        if (source != null) {
            builder = source.builder();

            if (source.getDeliveryMode() == null) {
                builder.deliveryMode(2);
            }
        } else {
            builder = new AMQP.BasicProperties.Builder();
            builder.deliveryMode(2);
        }
        builder.appId(delegate.getAppId());
        builder.messageId(newMessageId());
        UserBaseModel user = delegate.getCurrentUser();
        if (user != null) {
            // BasicProperties的headers不可修改, 复制后加入当前用户
            Map<String, Object> headers = new HashMap<>(1);
            // The source headers are copied first, so the currentUser entry replaces any value
            // they already carried.
            if (source != null && source.getHeaders() != null) {
                headers.putAll(source.getHeaders());
            }
            headers.put("currentUser", JSON.serialize(user));
            builder.headers(headers);
        }
        return builder.build();
    }

    /**
     * The id is the listener's runtime class name followed by .onMessage, for example
     * com.example.OrderListener.onMessage. Unlike getMessageType, it does not unwrap proxy
     * classes.
     */
    public static String getCosumerId(MessageListener<?> listener) {
        StringBuilder builder = new StringBuilder(listener.getClass().getName())
                .append(".onMessage");

        return builder.toString();
    }

    /**
     * Implements MessageListener directly, so getMessageType takes the interface path and returns
     * UserSessionModel.
     */
    private static class Test implements MessageListener<UserSessionModel> {

        @Override
        public void onMessage(UserSessionModel message) {

        }
    }

    /**
     * Prints the type resolved for Test, which is the UserSessionModel class.
     */
    public static void main(String[] args) {

        Type type = getMessageType(new Test());

        System.out.println(type);
    }

}
