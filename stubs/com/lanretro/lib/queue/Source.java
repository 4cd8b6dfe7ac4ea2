// Stand-in for the SDK interface com.lanretro.lib.queue.Source, which no registry serves.
package com.lanretro.lib.queue;

/**
 * Where a module takes its input from.
 * @param <T> The type of the items.
 */
public interface Source<T> {
	/**
	 * Takes the next item.
	 * @return The next item, or <code>null</code> once the input has ended.
	 * @throws Exception If the item can't be taken.
	 */
	/*@Nullable*/
	T take() throws Exception;
}
