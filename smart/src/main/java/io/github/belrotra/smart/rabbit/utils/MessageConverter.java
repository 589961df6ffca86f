/*
 * Turns a raw message body into the object handed to the given listener.
 */
package io.github.belrotra.smart.rabbit.utils;

import io.github.belrotra.smart.rabbit.MessageListener;

public interface MessageConverter {

    Object convert(MessageListener<?> listener, byte[] body);
}
