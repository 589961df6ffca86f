/*
 * Message listeners for the Rabbit consumer tests, each adding what it received to its own
 * blocking queue that a test can poll. Three declare queue and exchange by annotation under
 * sysCode rt, and one builds its options in code; most entries join the body with the user code
 * the listener sees through Context.
 */
package com.mcbs.rabbit;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.rabbit.ConsumerOptions;
import io.github.belrotra.smart.rabbit.ConsumerOptionsMessageListener;
import io.github.belrotra.smart.rabbit.MessageListener;
import io.github.belrotra.smart.rabbit.RabbitMessage;
import io.github.belrotra.smart.rabbit.annotation.RabbitConsumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/** Listeners subscribed when spring.rabbitmq.uri is set; each records "text@userCode". */
public class RabbitTestListeners {

	/**
	 * Plain payload bound from the message body, with text as its only property.
	 */
	public static class Order {
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	@Component
	@RabbitConsumer(queue = "orders", exchange = "orders", sysCode = "rt")
	public static class OrderListener implements MessageListener<Order> {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		public void onMessage(Order msg) {
			received.add(msg.getText() + "@" + Context.getCurrentUserCode());
		}
	}

	@Component
	@RabbitConsumer(queue = "retry", exchange = "retry", sysCode = "rt", maxConsumeCounter = 2)
	public static class FailingListener implements MessageListener<Order> {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		public void onMessage(Order msg) {
			// The text is added before the throw, so the queue holds one entry for each delivery
			// this listener got.
			received.add(msg.getText());
			throw new IllegalStateException("fails on " + msg.getText());
		}
	}

	@Component
	@RabbitConsumer(queue = "text", exchange = "text", sysCode = "rt")
	public static class TextListener implements MessageListener<RabbitMessage<String>> {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		public void onMessage(RabbitMessage<String> msg) {
			received.add(msg.getBody() + "@" + Context.getCurrentUserCode());
		}
	}

	@Component
	public static class OptionsListener implements ConsumerOptionsMessageListener<RabbitMessage<Order>> {
		public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		public ConsumerOptions getConsumerOptions() {
			// The queue name is the sys.systemCode setting plus "-opts", e.g. code demo gives
			// queue demo-opts, bound to the fanout exchange rt-opts.
			return ConsumerOptions.newConsumerBuilder().queue(Config.getProperty("sys.systemCode") + "-opts").exchange("rt-opts", "fanout").build();
		}

		public void onMessage(RabbitMessage<Order> msg) {
			// Appends the kind header after a colon, e.g. body hi, user U1 and kind a give
			// "hi@U1:a"; a missing header prints as null.
			received.add(msg.getBody().getText() + "@" + Context.getCurrentUserCode() + ":" + msg.getProperties().getHeaders().get("kind"));
		}
	}
}
