// Stand-in for the SDK class com.lanretro.lib.util.Json, which no registry serves; Jackson does the work.
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

/** JSON text from and to objects (maps, lists, strings, numbers, booleans and null). */
public final class Json {
	static private final ObjectMapper mapper = new ObjectMapper();

	private Json() {
	}

	/**
	 * Returns an object as compact JSON.
	 * @param value The object.
	 * @return UTF-8 JSON.
	 */
	/*@NotNull*/
	static public byte[] toBytes(/*@Nullable*/ final Object value) {
		try {
			return mapper.writeValueAsBytes(value);
		}
		catch (final JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns an object as indented JSON text.
	 * @param value The object.
	 * @return JSON text.
	 */
	/*@NotNull*/
	static public String format(/*@Nullable*/ final Object value) {
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
		}
		catch (final JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Parses a JSON object.
	 * @param text JSON text of one object.
	 * @return The object as a map; whole numbers that fit an int are Integers.
	 */
	/*@NotNull*/
	static public Map<String, Object> parse(/*@NotNull*/ final String text) {
		try {
			return mapper.readValue(text, new TypeReference<Map<String, Object>>() { });
		}
		catch (final JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
