/*
 * Carries the settings for declaring a queue, its exchange and their bindings, with the defaults
 * shown in the field initializers. Values are set either through setters or through a fluent
 * Builder whose subclasses choose the concrete options type via createQueueOptions. Each builder
 * call writes straight into the one instance that build returns. Calls made on a builder after
 * build therefore change the object already handed out.
 */
package io.github.belrotra.smart.rabbit;

import java.util.List;
import java.util.Map;

/**
 * 队列配置信息：队列、转发器及其类型、绑定的路由键和参数。
 * 默认值与 @RabbitConsumer 一致，发送方与消费者声明同一队列和转发器时不会冲突。
 */
public class QueueOptions {
    private String queue;// 队列名称
    /**
     * In AMQP the empty exchange name denotes the broker's default exchange.
     */
    private String exchange = "";// 转发器名称
    private String type = "fanout";// 转发器类型
    /**
     * In RabbitMQ terms, a durable queue survives a broker restart, an exclusive one belongs to
     * its declaring connection, and an auto-delete one is removed once its last consumer goes.
     */
    private boolean durable = true;
    private boolean exclusive = false;
    private boolean autoDelete = false;
    private String routingKey = "";// 路由键，不能为null
    /**
     * Unlike routingKey, this has no default and stays null unless set.
     */
    private List<String> routingKeys;// 附加的路由键
    private Map<String, Object> queueArguments;// 队列声明参数
    private Map<String, Object> routingArguments;// 绑定参数

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public boolean isAutoDelete() {
        return autoDelete;
    }

    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public List<String> getRoutingKeys() {
        return routingKeys;
    }

    public void setRoutingKeys(List<String> routingKeys) {
        this.routingKeys = routingKeys;
    }

    public Map<String, Object> getQueueArguments() {
        return queueArguments;
    }

    public void setQueueArguments(Map<String, Object> queueArguments) {
        this.queueArguments = queueArguments;
    }

    public Map<String, Object> getRoutingArguments() {
        return routingArguments;
    }

    public void setRoutingArguments(Map<String, Object> routingArguments) {
        this.routingArguments = routingArguments;
    }

    /**
     * Creates a fresh instance with the field defaults, independent of this one and of the
     * Builder's method of the same name.
     */
    protected QueueOptions createQueueOptions() {
        return new QueueOptions();
    }

    public static abstract class Builder<T extends QueueOptions> {
        /**
         * Runs while the Builder base is constructed, before a subclass's own fields are
         * initialized, so an override must not rely on them.
         */
        protected QueueOptions opts = createQueueOptions();

        protected abstract T createQueueOptions();

        public Builder<T> queue(String queue) {
            opts.queue = queue;
            return this;
        }

        /**
         * Name and type are set together. A named exchange set here never silently keeps the
         * "fanout" default.
         */
        public Builder<T> exchange(String exchange, String type) {
            opts.exchange = exchange;
            opts.type = type;
            return this;
        }

        public Builder<T> durable(boolean durable) {
            opts.durable = durable;
            return this;
        }

        public Builder<T> exclusive(boolean exclusive) {
            opts.exclusive = exclusive;
            return this;
        }

        public Builder<T> autoDelete(boolean autoDelete) {
            opts.autoDelete = autoDelete;
            return this;
        }

        public Builder<T> routingKey(String routingKey) {
            opts.routingKey = routingKey;
            return this;
        }

        public Builder<T> routingKeys(List<String> routingKeys) {
            opts.routingKeys = routingKeys;
            return this;
        }

        public Builder<T> queueArguments(Map<String, Object> queueArguments) {
            opts.queueArguments = queueArguments;
            return this;
        }

        public Builder<T> routingArguments(Map<String, Object> routingArguments) {
            opts.routingArguments = routingArguments;
            return this;
        }

        /**
         * The cast holds because opts comes from createQueueOptions, which returns T; every call
         * returns the same instance.
         */
        @SuppressWarnings("unchecked")
        public T build() {
            return (T) opts;
        }
    }
}
