// Stand-in for the SDK interface com.lanretro.lib.queue.Sink, which no registry serves.
package com.lanretro.lib.queue;

/**
 * Where a module puts its output.
 * @param <T> The type of the items.
 */
public interface Sink<T> {
	/**
	 * Puts an item.
	 * @param item The item.
	 * @throws Exception If the item can't be put.
	 */
	void put(/*@NotNull*/ T item) throws Exception;
}
