package io.github.belrotra.smart.rabbit.repo;

import io.github.belrotra.smart.rabbit.QueueOptions;
import io.github.belrotra.smart.rabbit.RabbitMessage;

public interface MessageSenderRepository {
    /**
     * 发送消息到指定队列，如果不存在则创建
     *
     * @param queue    队列名称
     * @param exchange 转发器名称
     * @param message  消息数据
     */
    default void send(String queue, String exchange, RabbitMessage<?> message) {
        // Only queue and exchange are set; every other option keeps its QueueOptions default.
        QueueOptions options = new QueueOptions();
        options.setQueue(queue);
        options.setExchange(exchange);
        send(options, message);
    }

    /**
     * 发送消息到指定队列，如果不存在则创建
     *
     * @param queue    队列名称
     * @param exchange 转发器名称
     * @param body     消息-如要携带消息写入信息使用RabbitMessage包装消息
     */
    default void send(String queue, String exchange, Object body) {
        QueueOptions options = new QueueOptions();
        options.setQueue(queue);
        options.setExchange(exchange);
        send(options, body);
    }

    /**
     * @param options 队列配置信息
     * @param body    消息-如要携带消息写入信息使用RabbitMessage包装消息
     */
    default void send(QueueOptions options, Object body) {
        // An existing RabbitMessage is sent unchanged so its properties survive. Any other body,
        // null included, is wrapped.
        if (body instanceof RabbitMessage) {
            send(options, (RabbitMessage) body);
        } else {
            send(options, RabbitMessage.with(body));
        }
    }

    /**
     * @param options 队列配置信息
     * @param message 消息
     */
    void send(QueueOptions options, RabbitMessage<?> message);
}
