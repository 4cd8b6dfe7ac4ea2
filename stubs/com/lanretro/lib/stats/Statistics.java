// Stand-in for the SDK class com.lanretro.lib.stats.Statistics, which no registry serves.
package com.lanretro.lib.stats;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Named counters; one instance holds those of the whole application. */
public final class Statistics {
	static private final Statistics application = new Statistics();

	/*@NotNull*/
	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

	/**
	 * Returns the application's counters.
	 * @return The one instance of the application.
	 */
	/*@NotNull*/
	static public Statistics application() {
		return application;
	}

	/**
	 * Adds a counter, in place of any counter of that name.
	 * @param name The counter's name.
	 * @param counter The counter.
	 */
	public void add(/*@NotNull*/ final String name, /*@NotNull*/ final AtomicLong counter) {
		this.counters.put(name, counter);
	}

	/**
	 * Returns the counters' values by name.
	 * @return Values by name, sorted by name.
	 */
	/*@NotNull*/
	public Map<String, Long> toMap() {
		final Map<String, Long> values = new TreeMap<>();
		this.counters.forEach((name, counter) -> values.put(name, counter.get()));
		return values;
	}
}
