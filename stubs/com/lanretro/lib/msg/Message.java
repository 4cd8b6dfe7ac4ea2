// Stand-in for the SDK class com.lanretro.lib.msg.Message, which no registry serves.
package com.lanretro.lib.msg;

import java.util.Map;

/**
 * One event from the bus.
 * @param data The event's fields.
 */
public record Message(/*@NotNull*/ Map<String, Object> data) {
}
