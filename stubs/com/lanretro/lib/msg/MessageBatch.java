// Stand-in for the SDK class com.lanretro.lib.msg.MessageBatch, which no registry serves.
package com.lanretro.lib.msg;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Messages forwarded together, iterated over as their data. */
public final class MessageBatch implements Iterable<Map<String, Object>> {
	/*@NotNull*/
	private final List<Message> messages;

	/**
	 * Initializes a batch of the given messages.
	 * @param messages The messages, in order.
	 */
	public MessageBatch(/*@NotNull*/ final List<Message> messages) {
		this.messages = List.copyOf(messages);
	}

	/**
	 * Returns the number of messages.
	 * @return The size of the batch.
	 */
	public int size() {
		return this.messages.size();
	}

	@Override
	/*@NotNull*/
	public Iterator<Map<String, Object>> iterator() {
		return this.messages.stream().map(Message::data).iterator();
	}
}
