/*
 * Declares how listeners are attached to queues, either with explicit ConsumerOptions or with
 * options that RabbitUtils derives from the listener itself.
 */
package io.github.belrotra.smart.rabbit.repo;

import io.github.belrotra.smart.rabbit.ConsumerOptions;
import io.github.belrotra.smart.rabbit.MessageListener;
import io.github.belrotra.smart.rabbit.utils.RabbitUtils;

public interface MessageSubscribeRepository {

    void subcribe(ConsumerOptions options, MessageListener<?> listener);

    /**
     * 订阅多队列，队列信息查看 RabbitConsumer
     *
     * @param listener MessageListener(ConsumerOptionsMessageListener)
     */
    default void subcribe(MessageListener<?> listener) {
        // The options come from the listener, so the listener must carry its own queue settings
        // for this overload to work.
        ConsumerOptions options = RabbitUtils.getConsumerOptions(listener);
        subcribe(options, listener);
    }
}
