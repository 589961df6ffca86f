package io.github.belrotra.smart.rabbit;

/**
 * 消息消费者监听器
 *
 * @param <T> 消息格式
 */
public interface MessageListener<T> {
    /**
     * Receives one consumed message body as T.
     */
    void onMessage(T msg);
}
