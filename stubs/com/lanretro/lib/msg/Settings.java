// Stand-in for the SDK class com.lanretro.lib.msg.Settings, which no registry serves.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The settings of a module: a map of names to values. */
public final class Settings {
	/*@NotNull*/
	private final Map<String, Object> values;

	/**
	 * Initializes the settings with a copy of the given values.
	 * @param values Values by name.
	 */
	public Settings(/*@NotNull*/ final Map<String, Object> values) {
		this.values = new LinkedHashMap<>(values);
	}

	/**
	 * Loads the settings from a file holding one JSON object.
	 * @param path The file.
	 * @return The settings.
	 * @throws IOException If the file can't be read.
	 */
	/*@NotNull*/
	static public Settings load(/*@NotNull*/ final Path path) throws IOException {
		return new Settings(Json.parse(Files.readString(path, StandardCharsets.UTF_8)));
	}

	/**
	 * Returns a value.
	 * @param name The name of the setting.
	 * @return The value or <code>null</code>.
	 */
	/*@Nullable*/
	public Object get(/*@NotNull*/ final String name) {
		return this.values.get(name);
	}

	/**
	 * Returns a value as text.
	 * @param name The name of the setting.
	 * @return The value's text or <code>null</code>.
	 */
	/*@Nullable*/
	public String getString(/*@NotNull*/ final String name) {
		final Object value = this.values.get(name);
		return (null == value) ? null : value.toString();
	}

	/**
	 * Returns the values by name.
	 * @return A copy of the values.
	 */
	/*@NotNull*/
	public Map<String, Object> toMap() {
		return new LinkedHashMap<>(this.values);
	}
}
