/*
 * Holds queue settings plus the values a subscriber needs: arguments for consumer registration,
 * the Java type that messages are turned into, and a per-message consume limit. In
 * RabbitRepositoryImpl, the arguments and type, together with the limit, are passed to
 * basicConsume and MessageConsumer. The nested builder creates ConsumerOptions instances so these
 * fields can be chained after the inherited queue settings.
 */
package io.github.belrotra.smart.rabbit;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 消费者配置信息
 */
public class ConsumerOptions extends QueueOptions {
    private Map<String, Object> consumerArguments;// 消费者注册参数
    private Type messageType;// 消息类型
    /**
     * Defaults to 10 when neither the setter nor the builder changes it.
     */
    private int maxConsumeCount = 10;// 最大消费次数

    public Map<String, Object> getConsumerArguments() {
        return consumerArguments;
    }

    public void setConsumerArguments(Map<String, Object> consumerArguments) {
        this.consumerArguments = consumerArguments;
    }

    /**
     * There is no setter for messageType, so only the builder can set it.
     */
    public Type getMessageType() {
        return messageType;
    }

    public void setMaxConsumeCount(int maxConsumeCount) {
        this.maxConsumeCount = maxConsumeCount;
    }

    public int getMaxConsumeCount() {
        return maxConsumeCount;
    }

    @Override
    protected ConsumerOptions createQueueOptions() {
        return new ConsumerOptions();
    }

    public static ConsumerOptionsBuilder newConsumerBuilder() {
        return new ConsumerOptionsBuilder();
    }

    /**
     * Each method casts opts to ConsumerOptions, so it relies on opts being the instance returned
     * by this builder's createQueueOptions.
     */
    public static class ConsumerOptionsBuilder extends QueueOptions.Builder<ConsumerOptions> {
        @Override
        protected ConsumerOptions createQueueOptions() {
            return new ConsumerOptions();
        }

        public ConsumerOptionsBuilder consumerArguments(Map<String, Object> consumerArguments) {
            ((ConsumerOptions) opts).consumerArguments = consumerArguments;
            return this;
        }

        public ConsumerOptionsBuilder messageType(Type messageType) {
            ((ConsumerOptions) opts).messageType = messageType;
            return this;
        }

        public ConsumerOptionsBuilder maxConsumeCount(int maxConsumeCount) {
            ((ConsumerOptions) opts).maxConsumeCount = maxConsumeCount;
            return this;
        }
    }
}
