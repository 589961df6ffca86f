package io.github.belrotra.smart.rabbit;

/**
 * 带配置信息的消息消费者监听器
 *
 * @param <T> 消息格式
 */
public interface ConsumerOptionsMessageListener<T> extends MessageListener<T> {
    /**
     * Lets a listener carry its own consumer options.
     */
    ConsumerOptions getConsumerOptions();
}
