/*
 * Combines sending, subscribing and shutdown into one bean-managed RabbitMQ client type.
 */
package io.github.belrotra.smart.rabbit.repo;

import org.springframework.beans.factory.DisposableBean;

public interface RabbitRepository extends MessageSenderRepository, MessageSubscribeRepository, DisposableBean, AutoCloseable {
}
