/*
 * Tests the forwarder against a plain local socket. One test sends a batch while nothing listens
 * on the port, then binds a listener. It checks that the batch is retried until it arrives as one
 * JSON line per observable, and that the arrived observables are counted. The other test checks
 * that the map, collection and message-list overloads of forward are all refused.
 */
package com.lanretro.dx.anomali;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AnomaliForwarderModuleTest {
	/**
	 * Short retry pauses of 50 to 200 ms keep the retry test fast, and a source that gives null at
	 * once means run would end immediately.
	 */
	static private AnomaliForwarderModule forwarder(final int port) {
		return new AnomaliForwarderModule(new Settings(Map.of("host", "localhost", "port", port,
				"retry_initial_pause_millis", 50, "retry_max_pause_millis", 200)), () -> null);
	}

	@Test
	void batchIsRetriedUntilTheListenerIsUp() throws Exception {
		// Opening and closing a socket on port 0 yields a port that is free but unbound, so the
		// forwarder's first attempts are refused.
		final int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		final AnomaliForwarderModule forwarder = forwarder(port);
		forwarder.init();

		// Three events yield three lines: one from the connection, none from the device-only
		// event, and one for each of the two smtp_to recipients.
		final MessageBatch batch = new MessageBatch(List.of(
				new Message(Json.parse("{\"connection\": {\"src_ip\": \"10.0.0.1\"}}")),
				new Message(Json.parse("{\"device_name\": \"ws1\"}")),
				new Message(Json.parse("{\"email\": {\"smtp_from\": \"a@x.org\", \"smtp_to\": [\"b@y.org\", \"c@z.org\"]}}"))));
		// Forward blocks while it retries, so it runs on its own thread and the test can bind the
		// listener meanwhile; an interrupt is restored on the thread.
		final Thread sender = new Thread(() -> {
			try {
				forwarder.forward(batch);
			}
			catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		sender.start();
		// Waiting 300 ms makes sure at least one attempt fails, so the data arrives only through
		// the retry path.
		Thread.sleep(300);

		final List<Map<String, Object>> received = new ArrayList<>();
		try (ServerSocket listener = new ServerSocket()) {
			// Address reuse must be set before bind so the port the probe just closed can be bound
			// again.
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress("localhost", port));
			try (Socket socket = listener.accept()) {
				final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				// Exactly three lines are read; if fewer arrived, readLine would block here.
				for (int i = 0; i < 3; i++) {
					received.add(Json.parse(in.readLine()));
				}
			}
		}
		// The bounded join keeps a stuck sender from hanging the test.
		sender.join(5000);

		assertEquals("10.0.0.1", received.get(0).get("src_ip"));
		assertEquals("b@y.org", received.get(1).get("receiver"));
		assertEquals("c@z.org", received.get(2).get("receiver"));
		// The counter counts the three observables, not the three messages, and toMap returns it
		// as a Long.
		assertEquals(3L, forwarder.statistics().toMap().get("successful"));
	}

	@Test
	void onlyBatchesAreForwarded() {
		final AnomaliForwarderModule forwarder = forwarder(1);
		// The forwarder is built on port 1 but never connects, because each of these overloads
		// throws before sending.
		assertThrows(UnsupportedOperationException.class, () -> forwarder.forward(Map.of("device_name", "ws1"), null));
		assertThrows(UnsupportedOperationException.class, () -> forwarder.forward(List.of(Map.of("device_name", "ws1")), null));
		assertThrows(UnsupportedOperationException.class, () -> forwarder.forward(new MessageList()));
	}
}
