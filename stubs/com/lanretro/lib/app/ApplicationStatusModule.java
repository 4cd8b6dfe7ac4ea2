// Stand-in for the SDK class com.lanretro.lib.app.ApplicationStatusModule, which no registry serves.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;
import com.lanretro.lib.util.Localhost;

import java.util.LinkedHashMap;
import java.util.Map;

/** A module that answers each status request with the host's name and the application's counters. */
public class ApplicationStatusModule {
	/*@NotNull*/
	private final Source<Message> inputSource;
	/*@NotNull*/
	private final Sink<Message> outputSink;

	/**
	 * Initializes the module.
	 * @param settings The module's settings.
	 * @param inputSource Where the status requests come from.
	 * @param outputSink Where the replies go.
	 */
	public ApplicationStatusModule(/*@NotNull*/ final Settings settings, /*@NotNull*/ final Source<Message> inputSource, /*@NotNull*/ final Sink<Message> outputSink) {
		this.inputSource = inputSource;
		this.outputSink = outputSink;
	}

	/**
	 * Answers status requests until the source gives <code>null</code>.
	 * @throws Exception If a request can't be taken or a reply can't be put.
	 */
	public void run() throws Exception {
		while (null != this.inputSource.take()) {
			final Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("hostname", Localhost.hostname);
			reply.put("statistics", Statistics.application().toMap());
			this.outputSink.put(new Message(reply));
		}
	}
}
