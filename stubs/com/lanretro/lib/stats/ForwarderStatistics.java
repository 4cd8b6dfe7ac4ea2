// Stand-in for the SDK class com.lanretro.lib.stats.ForwarderStatistics, which no registry serves.
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

import java.util.concurrent.atomic.AtomicLong;

/** The counters of a forwarder. */
public final class ForwarderStatistics {
	/*@NotNull*/
	private final AtomicLong successful = new AtomicLong();

	/**
	 * Initializes the counters at zero.
	 * @param settings The forwarder's settings.
	 */
	public ForwarderStatistics(/*@NotNull*/ final Settings settings) {
	}

	/**
	 * Adds the counters to the application's statistics.
	 * @param statistics The application's statistics.
	 */
	public void register(/*@NotNull*/ final Statistics statistics) {
		statistics.add("successful", this.successful);
	}

	/**
	 * Counts items forwarded.
	 * @param count The number of items.
	 */
	public void successful(final int count) {
		this.successful.addAndGet(count);
	}
}
