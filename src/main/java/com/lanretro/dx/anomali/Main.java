package com.lanretro.dx.anomali;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Starts the module: forwards the events read from standard input, then prints the status. */
public final class Main {
	private Main() {
	}

	/**
	 * Forwards the observables of each event, one JSON object a line on standard input, to the Anomali
	 * receiver, then prints the status as one JSON line on standard output.
	 * @param args The settings file.
	 * @throws Exception If the settings can't be loaded, or an event can't be read or forwarded.
	 */
	public static void main(/*@NotNull*/ final String[] args) throws Exception {
		final Settings settings = Settings.load(Path.of(args[0]));

		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		final AnomaliForwarderModule forwarder = new AnomaliForwarderModule(settings, () -> {
			final String line = in.readLine();
			return (null == line) ? null : new Message(Json.parse(line));
		});
		forwarder.init();
		forwarder.run();
		forwarder.shutdown();

		final Iterator<Message> requests = List.of(new Message(Map.of("request", "status"))).iterator();
		new StatusModule(settings, () -> requests.hasNext() ? requests.next() : null,
				reply -> System.out.println(new String(Json.toBytes(reply.data()), StandardCharsets.UTF_8))).run();
	}
}
