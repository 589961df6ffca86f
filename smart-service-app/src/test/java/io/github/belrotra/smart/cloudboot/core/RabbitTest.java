/*
 * Integration tests of RabbitRepository against a running broker, covering publishing, typed
 * listeners, retry after a connection error, and delivery across two application instances. Each
 * send runs inside sendAs, which sets a current user on the shared Context for the length of the
 * send and then clears it. Results are read either through inChannel, a separate raw client
 * connection that can also inspect and delete queues, or from the BlockingQueue of a listener
 * bean, which await drains. Random UUID names keep messages left over from earlier runs from
 * matching. The last test starts a second context and must rebind the static Config to this one
 * afterwards.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mcbs.rabbit.RabbitTestListeners;
import com.mcbs.rabbit.RabbitTestListeners.Order;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.rabbit.QueueOptions;
import io.github.belrotra.smart.rabbit.RabbitMessage;
import io.github.belrotra.smart.rabbit.repo.RabbitRepository;
import io.github.belrotra.smart.rabbit.utils.ChannelCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;

/** Needs RabbitMQ on localhost:5672 (guest/guest). */
@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = { "spring.rabbitmq.uri=amqp://localhost:5672",
		"spring.rabbitmq.username=guest", "spring.rabbitmq.password=guest", "spring.rabbitmq.vhost=/", "sys.systemCode=rt" })
class RabbitTest {

	@Autowired
	@Qualifier("cloudsmart-rabbit.RabbitRepository")
	private RabbitRepository repo;

	// Used to look up the listener beans and to rebind the static Config after another context has
	// been started.
	@Autowired
	private ConfigurableApplicationContext context;

	// Only the text is set, so the tests expect the published JSON to be exactly {"text":...}.
	private static Order order(String text) {
		Order order = new Order();
		order.setText(text);
		return order;
	}

	// The user carries only a userCode, which the tests then expect in each message's currentUser
	// header. Clearing it in finally means even a send that throws leaves no user behind for later
	// code on the same thread.
	private static void sendAs(String userCode, Runnable send) {
		UserSessionModel user = new UserSessionModel();
		user.setUserCode(userCode);
		Context.currentUserDelegate().setCurrentUser(user);
		try {
			send.run();
		} finally {
			Context.currentUserDelegate().cleanCurrentUser();
		}
	}

	// A fresh connection with the client library's defaults, independent of the repository's own
	// connection, so reading and deleting do not go through the code under test. Closing the
	// connection in finally also closes the channel it created.
	private static <T> T inChannel(ChannelCallback<T> callback) throws Exception {
		Connection connection = new ConnectionFactory().newConnection();
		try {
			return callback.doInChannel(connection.createChannel());
		} finally {
			connection.close();
		}
	}

	/** Waits for the expected value, skipping what earlier runs left in the queue. */
	private static void await(BlockingQueue<String> received, String expected) throws InterruptedException {
		// Any value that differs from expected is dropped. If nothing arrives within 10 s, poll
		// returns null, the loop ends and assertEquals fails with null. Example: if the queue
		// holds "old@U2" and then "abc1@U2" and the test expects "abc1@U2", the first value is
		// skipped and the second passes.
		String got;
		do {
			got = received.poll(10, TimeUnit.SECONDS);
		} while (got != null && !got.equals(expected));
		assertEquals(expected, got);
	}

	@Test
	void sendDeclaresBindsAndPublishesJsonWithTheCurrentUser() throws Exception {
		// The exchange name is the unique queue name plus "-x", so concurrent or repeated runs
		// never share either one.
		String queue = "rt-pub-" + UUID.randomUUID(), exchange = queue + "-x";
		RabbitMessage<Order> message = new RabbitMessage<>();
		message.setBody(order("b"));
		message.setProperties(new AMQP.BasicProperties.Builder().headers(Collections.singletonMap("kind", "k")).build());
		QueueOptions options = new QueueOptions();
		options.setQueue(queue);
		options.setExchange(exchange);
		// Three publish forms under one user: an object with queue and exchange, a RabbitMessage
		// with its own properties, and QueueOptions with a plain string.
		sendAs("U1", () -> {
			repo.send(queue, exchange, order("a"));
			repo.send(queue, exchange, message);
			repo.send(options, "c");
		});
		List<GetResponse> got = inChannel(channel -> {
			List<GetResponse> list = new ArrayList<>();
			// basicGet with autoAck returns null once the queue is empty, which ends the loop. The
			// messages are read in publish order, and the assertions below index them in that
			// order.
			for (GetResponse response; (response = channel.basicGet(queue, true)) != null;) {
				list.add(response);
			}
			// The queue and exchange are deleted before any assertion runs, so a failed check
			// still leaves nothing on the broker.
			channel.queueDelete(queue);
			channel.exchangeDelete(exchange);
			return list;
		});
		assertEquals(3, got.size());
		// Objects are sent as JSON and the string is sent unchanged.
		String[] bodies = { "{\"text\":\"a\"}", "{\"text\":\"b\"}", "c" };
		for (int i = 0; i < 3; i++) {
			assertEquals(bodies[i], new String(got.get(i).getBody(), StandardCharsets.UTF_8));
			assertEquals(exchange, got.get(i).getEnvelope().getExchange());
			assertTrue(got.get(i).getProps().getHeaders().get("currentUser").toString().contains("\"userCode\":\"U1\""));
		}
		// The header from the message's own properties is kept alongside the added currentUser
		// header. Only the second message had it.
		assertEquals("k", got.get(1).getProps().getHeaders().get("kind").toString());
	}

	@Test
	void listenersGetTypedMessagesAsTheSendersUserAndAckThem() throws Exception {
		String text = UUID.randomUUID().toString();
		RabbitMessage<Order> message = new RabbitMessage<>();
		message.setBody(order(text));
		message.setProperties(new AMQP.BasicProperties.Builder().headers(Collections.singletonMap("kind", "k")).build());
		sendAs("U2", () -> {
			// The string concatenation gives "<uuid>1", which the listener is expected to report
			// as "<uuid>1@U2".
			repo.send("rt-orders", "rt-orders", order(text + 1));
			repo.send("rt-orders", "rt-orders", order(text + 2));
			repo.send("rt-opts", "rt-opts", message);
			repo.send("rt-text", "rt-text", text);
		});
		// one unacked message at a time (basicQos 1): the second arrives only after the first is acked
		BlockingQueue<String> orders = context.getBean(RabbitTestListeners.OrderListener.class).received;
		await(orders, text + "1@U2");
		await(orders, text + "2@U2");
		// The options listener's expected value adds the "kind" header after a colon.
		await(context.getBean(RabbitTestListeners.OptionsListener.class).received, text + "@U2:k");
		await(context.getBean(RabbitTestListeners.TextListener.class).received, text + "@U2");
	}

	@Test
	void afterAConnectionErrorAThrowingListenerGetsTheMessageAgainUntilItsConsumeCountIsSpent() throws Exception {
		String text = UUID.randomUUID().toString();
		QueueOptions unknownType = new QueueOptions();
		unknownType.setExchange("rt-bad-" + text);
		// Declaring an exchange of a type the broker does not know is what triggers the connection
		// close.
		unknownType.setType("no-such-type");
		try {
			repo.send(unknownType, "x"); // the broker closes the connection
		} catch (RuntimeException closed) {
		}
		int consumers = 0;
		// Polls every 500 ms, up to 40 times (about 20 s), until the retry queue has a consumer
		// again.
		for (int i = 0; i < 40 && consumers == 0; i++) {
			Thread.sleep(500);
			consumers = inChannel(channel -> channel.queueDeclarePassive("rt-retry").getConsumerCount());
		}
		Thread.sleep(6000); // the client's own recovery, were it on, would add consumers after its 5 s interval
		// Exactly one consumer after the wait shows the listener was registered again once and not
		// twice.
		assertEquals(1, (int) inChannel(channel -> channel.queueDeclarePassive("rt-retry").getConsumerCount()));
		repo.send("rt-retry", "rt-retry", order(text));
		BlockingQueue<String> received = context.getBean(RabbitTestListeners.FailingListener.class).received;
		for (int i = 0; i <= 2; i++) { // first delivery and maxConsumeCounter=2 more
			await(received, text);
		}
		// No fourth delivery arrives once the retries are used up.
		assertNull(received.poll(2, TimeUnit.SECONDS));
		// The queue is empty, so the message was not left behind after the last failed attempt.
		assertEquals(0, (int) inChannel(channel -> channel.queueDeclarePassive("rt-retry").getMessageCount()));
	}

	@Test
	void aMessageSentByOneInstanceReachesTheListenerOfAnother() throws Exception {
		// The second instance runs with systemCode rt2, so its queues are named with the rt2-
		// prefix, which the cleanup below deletes.
		ConfigurableApplicationContext second = new SpringApplicationBuilder(BaseApplication.class).web(WebApplicationType.NONE)
				.run("--spring.rabbitmq.uri=amqp://localhost:5672", "--sys.systemCode=rt2", "--spring.main.banner-mode=off");
		try {
			String text = UUID.randomUUID().toString();
			QueueOptions options = new QueueOptions();
			// Only the exchange is set. The message sent through this instance must reach the
			// queue that the other instance bound to that exchange.
			options.setExchange("rt-orders");
			sendAs("U3", () -> repo.send(options, order(text)));
			await(second.getBean(RabbitTestListeners.OrderListener.class).received, text + "@U3");
		} finally {
			second.close();
			// Config and Context are static: bind them to this test's context again
			new Config().initialize(context);
			// Deletes the second instance's four queues. The summed message counts only give the
			// callback a return value and are not checked.
			inChannel(channel -> channel.queueDelete("rt2-orders").getMessageCount() + channel.queueDelete("rt2-retry").getMessageCount()
					+ channel.queueDelete("rt2-opts").getMessageCount() + channel.queueDelete("rt2-text").getMessageCount());
		}
	}
}
