/*
 * Callback that ChannelManager.doInChannel runs on a prepared channel, returning its result.
 */
package io.github.belrotra.smart.rabbit.utils;

import com.rabbitmq.client.Channel;

@FunctionalInterface
public interface ChannelCallback<T> {

    T doInChannel(Channel channel) throws Exception;
}
