// Stand-in for the SDK class com.lanretro.lib.util.TimeUtils, which no registry serves.
package com.lanretro.lib.util;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/** Decoding of event times. */
public final class TimeUtils {
	private TimeUtils() {
	}

	/**
	 * Decodes a time.
	 * @param time Milliseconds since the epoch as a Number, or an ISO-8601 text with Z or an offset.
	 * @return Milliseconds since the epoch, or 0 if the time can't be decoded.
	 */
	static public long decodeTime(/*@Nullable*/ final Object time) {
		if (time instanceof Number) {
			return ((Number)time).longValue();
		}
		else if (time instanceof String) {
			try {
				return OffsetDateTime.parse((String)time).toInstant().toEpochMilli();
			}
			catch (final DateTimeParseException ignore) {
			}
		}

		return 0L;
	}
}
