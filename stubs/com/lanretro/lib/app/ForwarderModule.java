// Stand-in for the SDK class com.lanretro.lib.app.ForwarderModule, which no registry serves.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.Statistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** A module that takes messages from a source and forwards them elsewhere. */
public abstract class ForwarderModule {
	/*@NotNull*/
	private final Source<Message> source;

	/**
	 * Initializes the module.
	 * @param settings The module's settings.
	 * @param source Where the messages come from.
	 */
	protected ForwarderModule(/*@NotNull*/ final Settings settings, /*@NotNull*/ final Source<Message> source) {
		this.source = source;
	}

	/**
	 * Prepares the module before it runs; subclasses add their own steps.
	 * @throws Exception If the module can't be prepared.
	 */
	public void init() throws Exception {
	}

	/**
	 * Releases what the module holds once it stops; subclasses add their own steps.
	 * @throws Exception If something can't be released.
	 */
	public void shutdown() throws Exception {
	}

	/**
	 * Returns the application's counters.
	 * @return The statistics of the whole application.
	 */
	/*@NotNull*/
	public Statistics statistics() {
		return Statistics.application();
	}

	/**
	 * Forwards one event.
	 * @param data The event.
	 * @param meta Its metadata or <code>null</code>.
	 * @throws Exception If it can't be forwarded.
	 */
	protected abstract void forward(/*@NotNull*/ Map<String, Object> data, /*@Nullable*/ Map<String, Object> meta) throws Exception;

	/**
	 * Forwards a collection of events.
	 * @param data The events.
	 * @param meta Their metadata or <code>null</code>.
	 * @throws Exception If they can't be forwarded.
	 */
	protected abstract void forward(/*@NotNull*/ Collection<Map<String, Object>> data, /*@Nullable*/ Map<String, Object> meta) throws Exception;

	/**
	 * Forwards a list of messages.
	 * @param messageList The messages.
	 * @throws Exception If they can't be forwarded.
	 */
	protected abstract void forward(MessageList messageList) throws Exception;

	/**
	 * Forwards a batch of messages.
	 * @param messageBatch The messages.
	 * @throws Exception If they can't be forwarded.
	 */
	protected abstract void forward(MessageBatch messageBatch) throws Exception;

	/**
	 * Takes messages from the source until it gives <code>null</code>, forwarding each as a batch of one.
	 * @throws Exception If a message can't be taken or forwarded.
	 */
	public void run() throws Exception {
		Message message;
		while (null != (message = this.source.take())) {
			this.forward(new MessageBatch(List.of(message)));
		}
	}
}
