// Stand-in for the SDK class com.lanretro.lib.retry.RetryHelper, which no registry serves.
package com.lanretro.lib.retry;

import java.util.Map;

/**
 * Pauses between retries: each backoff starts at a first pause and doubles it up to a longest one, both
 * in milliseconds, from the settings "retry_initial_pause_millis" (1000) and "retry_max_pause_millis" (60000).
 */
public final class RetryHelper {
	private final long initialPauseMillis;
	private final long maxPauseMillis;

	private RetryHelper(final long initialPauseMillis, final long maxPauseMillis) {
		this.initialPauseMillis = initialPauseMillis;
		this.maxPauseMillis = maxPauseMillis;
	}

	/**
	 * Returns a new builder.
	 * @return A builder with the default pauses.
	 */
	/*@NotNull*/
	static public Builder builder() {
		return new Builder();
	}

	/**
	 * Returns a new backoff, starting at the first pause.
	 * @return A new backoff.
	 */
	/*@NotNull*/
	public Backoff newBackoff() {
		return new Backoff();
	}

	/** Builds a RetryHelper. */
	static public final class Builder {
		private long initialPauseMillis = 1000L;
		private long maxPauseMillis = 60000L;

		/**
		 * Takes the pauses from the settings where they are given.
		 * @param settings Settings by name.
		 * @return This builder.
		 */
		/*@NotNull*/
		public Builder standardSettings(/*@NotNull*/ final Map<String, Object> settings) {
			if (settings.get("retry_initial_pause_millis") instanceof Number) {
				this.initialPauseMillis = ((Number)settings.get("retry_initial_pause_millis")).longValue();
			}
			if (settings.get("retry_max_pause_millis") instanceof Number) {
				this.maxPauseMillis = ((Number)settings.get("retry_max_pause_millis")).longValue();
			}
			return this;
		}

		/**
		 * Builds the helper.
		 * @return A new RetryHelper.
		 */
		/*@NotNull*/
		public RetryHelper build() {
			return new RetryHelper(this.initialPauseMillis, this.maxPauseMillis);
		}
	}

	/** The pauses of one series of retries. */
	public final class Backoff {
		private long nextPauseMillis = RetryHelper.this.initialPauseMillis;

		/**
		 * Returns the next pause and doubles the one after it, up to the longest pause.
		 * @return The pause in milliseconds.
		 */
		public long nextPauseMillis() {
			final long pauseMillis = Math.min(this.nextPauseMillis, RetryHelper.this.maxPauseMillis);
			this.nextPauseMillis = Math.min(2 * pauseMillis, RetryHelper.this.maxPauseMillis);
			return pauseMillis;
		}
	}
}
