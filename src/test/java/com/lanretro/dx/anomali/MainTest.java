/*
 * Runs Main end to end. It writes a settings file that names a local listener, swaps standard
 * input for two event lines and captures standard output. It then checks the three lines the
 * listener receives and the status line printed last. The real standard streams are put back in
 * finally even when an assertion fails.
 */
package com.lanretro.dx.anomali;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	@Test
	void runForwardsEventsAndPrintsStatus(@TempDir final Path dir) throws Exception {
		final InputStream stdin = System.in;
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The listener is bound on port 0 before Main runs, so the forwarder's first connection
		// succeeds.
		try (ServerSocket listener = new ServerSocket(0)) {
			final Path settings = Files.writeString(dir.resolve("settings.json"),
					"{\"host\": \"localhost\", \"port\": " + listener.getLocalPort() + ", \"customer_id\": \"c-1\"}");
			// Accepting runs on another thread because Main.main blocks until both input lines are
			// forwarded; the connection event gives one line and the email's two recipients give
			// two more.
			final CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = listener.accept()) {
					final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					return List.of(in.readLine(), in.readLine(), in.readLine());
				}
				catch (final Exception e) {
					throw new IllegalStateException(e);
				}
			});

			// After the second line, readLine returns null, which ends the forwarder's run and
			// lets Main go on to print the status.
			System.setIn(new ByteArrayInputStream(("{\"connection\": {\"dst_ip\": \"10.0.0.9\"}}\n"
					+ "{\"email\": {\"smtp_from\": \"a@x.org\", \"smtp_to\": [\"b@y.org\", \"c@z.org\"]}}\n").getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
			Main.main(new String[] { settings.toString() });

			final List<String> lines = received.get();
			assertEquals("10.0.0.9", Json.parse(lines.get(0)).get("dest_ip"));
			// The customer_id from the settings is added to every observable, including the email
			// ones.
			assertEquals("c-1", Json.parse(lines.get(1)).get("customer_id"));
			assertEquals("c@z.org", Json.parse(lines.get(2)).get("receiver"));
		}
		finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		final String[] printed = out.toString(StandardCharsets.UTF_8).split("\n");
		// Only the final line is checked because the status is printed after forwarding;
		// Json.parse gives the counter back as an Integer, so it equals the int 3.
		assertEquals(Map.of("successful", 3), Json.parse(printed[printed.length - 1]).get("statistics"));
	}
}
