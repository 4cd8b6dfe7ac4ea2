// Stand-in for the SDK class com.lanretro.lib.util.Localhost, which no registry serves.
package com.lanretro.lib.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** This machine. */
public final class Localhost {
	/** This machine's name, or "localhost" where it can't be looked up. */
	static public final String hostname = lookUpHostname();

	private Localhost() {
	}

	/*@NotNull*/
	static private String lookUpHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (final UnknownHostException e) {
			return "localhost";
		}
	}
}
