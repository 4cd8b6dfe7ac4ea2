// Stand-in for the SDK class com.lanretro.lib.msg.MessageList, which no registry serves.
package com.lanretro.lib.msg;

import java.util.ArrayList;

/** A list of messages. */
public final class MessageList extends ArrayList<Message> {
}
