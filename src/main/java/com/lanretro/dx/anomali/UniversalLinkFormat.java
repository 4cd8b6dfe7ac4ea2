package com.lanretro.dx.anomali;

import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.TimeUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Mapping of ICDx events to Anomali "Universal Link Format" (ULF).
*/
@SuppressWarnings("SameParameterValue,WeakerAccess")
public final class UniversalLinkFormat {

	static private final Logger logger = LoggerFactory.getLogger(UniversalLinkFormat.class);

	private final String icdxHostname;

	private final String customerId;
	private final String customerName;

	public UniversalLinkFormat(/*@NotNull*/ final String icdxHostname, /*@Nullable*/ final String customerId, /*@Nullable*/ final String customerName) {
		// Only the hostname is required. Customer id and name may be null or empty and are then
		// left out of every observable.
		this.icdxHostname = Objects.requireNonNull(icdxHostname, "icdxHostname");

		this.customerId = customerId;
		this.customerName = customerName;
	}

 	/**
 	 * Returns an event object as a <code>Map&lt;String, Object&gt;</code>, or <code>null</code> if the event object is
 	 * not a <code>Map</code>.
 	 * @param obj Any object.
 	 * @return A map or null.
 	 */
	/*@Nullable*/
	@SuppressWarnings("unchecked")
	static private Map<String, Object> asMap(/*@Nullable*/ final Object obj) {
		// Unchecked cast: the map's keys and values are not verified.
		return (obj instanceof Map) ? (Map<String, Object>) obj : null;
	}

	/**
	 * Returns the value of the first ICDx event field specified by the series of alternative names.
	 * @param m ICDx event (a map).
	 * @param alternatives Alternate field names.
	 * @return The first non null value or null if no field contained a non null value.
	 */
	/*@Nullable*/
	static private Object getAlternatives(/*@NotNull*/ final Map<String, Object> m, /*@NotNull*/ final String ... alternatives) {
		// Order matters. The first non-null value wins, even an empty string, which then hides the
		// later alternatives.
		for (final String alternative : alternatives) {
			final Object value = m.get(alternative);
			if (null != value) {
				return value;
			}
		}

		return null;
	}

	/**
	* Tries to convert an object to a string and returns the string representation or <code>null</code>.
	*/
	/*@Nullable*/
	static private String asString(/*@Nullable*/ final Object o) {
		// Any non-null value is accepted, so numbers become their toString text.
		return (null == o) ? null : o.toString();
	}

	/**
	* Returns <code>true</code> if the string is neither <code>null</code> nor empty.
	 */
	static private boolean isNotBlank(/*@Nullable*/ final String s) {
		return (s != null) && !s.isEmpty();
	}

	/**
	 * Transfers an HTTP method to the destination map.
	 * @param method HTTP method name or <code>null</code>.
	 * @param dest Destination map.
	 */
	static private void transferHttpMethod(/*@Nullable*/ final String method, /*@NotNull*/ final Map<String, Object> dest) {
		if (isNotBlank(method)) {
            dest.put("http_method", method);
        }
	}

	/**
	* Transfers a String value from the source map to the destination map.
	* @param source The source map.
	* @param key The key in the source map.
	* @param dest The destination map.
	* @param destKey The key in the destination map.
	* @return <code>true</code> if a String value was actually transferred, otherwise <code>false</code>.
	*/
	static private boolean transferString(/*@NotNull*/ final Map<String, Object> source, /*@NotNull*/ final String key,
										  /*@NotNull*/ final  Map<String, Object> dest, /*@NotNull*/ final String destKey) {
		final String value = asString(source.get(key));
		// Empty strings count as absent. The boolean result lets callers fall back to another
		// field.
		if (isNotBlank(value)) {
			dest.put(destKey, value);

			return true;
		}

		return false;
	}

	/**
	* Transfers String values under the same key from the source map to the destination map.
	* @param source The source map.
	* @param dest The destination map.
	* @param keys The keys to transfer.
	*/
	static private void transferStrings(/*@NotNull*/ final Map<String, Object> source, /*@NotNull*/ final Map<String, Object> dest, /*@NotNull*/ final String ... keys) {
		for (final String key : keys) {
			transferString(source, key, dest, key);
		}
	}

	/**
	* Normalizes a timestamp as found in an ICDx event and returns the normalized timestamp as a <code>String</code>
	* in the standard ISO-8601 format.
	* @param time The timestamp. May be any object but the timestamp is expected to be a string or a number.
	* @return The timestamp in standard format or <code>null</code>.
	*/
	/*@Nullable*/
	static private String normalizeTime(/*@Nullable*/ final Object time)
	{
		if (null == time) {
			return null;
		}

		final long millis = TimeUtils.decodeTime(time);
		// A decoded value of 0 is treated as undecodable, so the epoch instant itself is dropped
		// as well.
		if (millis == 0L) {
			return null;
		}

		// Always UTC with a trailing Z. Fractional seconds appear only when the milliseconds are
		// non-zero.
		return Instant.ofEpochMilli(millis).toString();
	}

	/**
	* Transfers a time (timestamp) value from the source map to the destination map. The time value is normalized to the
	* standard ISO-8601 format.
	* @param source The source map.
	* @param dest The destination map.
	* @param key The key of the timestamp.
	*/
	static private void transferTime(/*@NotNull*/ final Map<String, Object> source, /*@NotNull*/ final  Map<String, Object> dest, /*@NotNull*/ final String key)
	{
		final String time = normalizeTime(source.get(key));
		if (time != null) {
			dest.put(key, time);
		}
	}

	/**
	* Transfers a number value from the source map to the destination map.
	* @param source The source map.
	* @param key The key in the source map.
	* @param dest The destination map.
	* @param destKey The key in the destination map.
	*/
	static private void transferNumber(/*@NotNull*/ final Map<String, Object> source, /*@NotNull*/ final String key, /*@NotNull*/ final Map<String, Object> dest, /*@NotNull*/ final String destKey) {
		final Object value = source.get(key);
		// Only actual Number instances pass; a numeric string such as "80" is dropped.
		if (value instanceof Number) {
			dest.put(destKey, value);
		}
	}

	/**
	* Transfers an event count from the source map to the destination map.
	* @param source The source map.
	* @param dest The destination map.
	*/
	static private void transferEventCount(/*@NotNull*/ final Map<String, Object> source, /*@NotNull*/ final Map<String, Object> dest)
	{
		transferNumber(source, "count", dest, "count");
	}

	/**
	* Common data used in the conversion of an event to one or more ULF.
	*/
	private class Common {
		/*@NotNull*/
		private final Map<String, Object> event;

		/*@Nullable*/
		private String _time;

		/*@Nullable*/
		private String _sourceType;

		/*@Nullable*/
		private String _action;

		/*@Nullable*/
		private Map<String, Object> _base;

		/**
		* Initializes a new instance based on a given ICDx event.
		* @param event ICDx event.
		*/
		Common(/*@NotNull*/ final Map<String, Object> event) {
			this.event = Objects.requireNonNull(event, "event");
		}

		/**
		* Formatted timestamp.
		* @return Standard formatted time.
		*/
		/*@Nullable*/
		String time() {
			// A null result is not cached, so a missing or undecodable time is decoded again on
			// every call.
			if (null == this._time) {
				this._time = normalizeTime(this.event.get("time"));
			}

			return this._time;
		}

		/**
		* Source type.
		* @return Source type value.
		*/
		/*@NotNull*/
		String sourceType() {
			if (null == this._sourceType) {
				final String productName = asString(this.event.get("product_name"));

				// Only a null product name gives plain "ICDx". An empty one gives "ICDx: ", and
				// product_name "X" gives "ICDx: X".
				if (null == productName) {
					this._sourceType = "ICDx";
				}
				else {
					this._sourceType = "ICDx: " + productName;
				}
			}

			return this._sourceType;
		}

		/**
		* Action value.
		* @return Action or empty string.
		*/
		/*@NotNull*/
		String action() {
			if (null == this._action) {
				final Object eventId = this.event.get("event_id");
				// Never null: a missing event_id yields "", and a numeric one yields its text, so
				// 8001 becomes "8001".
				if (null == eventId) {
					this._action = "";
				}
				else {
					this._action = eventId.toString();
				}
			}

			return this._action;
		}

		/**
		* Common top-level members common to all ULF observables for this event.
		* @return A map.
		*/
		/*@NotNull*/
		Map<String, Object> base() {
			if (null == this._base) {
				// Built once per event. The same map goes under "icdx" in every observable of that
				// event, so a change to it shows in all of them. Insertion order fixes the field
				// order. "time" is always present, possibly null; log_time and end_time appear
				// only when they decode.
				this._base = new LinkedHashMap<>(16);

				// The log timestamp is kept in its own field, normalized to the common format.
				transferTime(this.event, this._base, "log_time");

				// Make sure the timeframe of the event is normalized.
				this._base.put("time", this.time());
				transferTime(this.event, this._base, "end_time");

				transferEventCount(this.event, this._base);

				transferStrings(this.event, this._base, "log_name", "uuid", "product_uid", "product_name", "product_ver",
																"collector_uid", "collector_name", "collector_device_name", "collector_device_ip");
			}

			return this._base;
		}

		/**
		* Creates a new ULF observable based on default values.
		* @return A new ULF based on default values.
		*/
		/*@NotNull*/
		Map<String, Object> newObservable() {
			// A new map on every call. timestamp1 may be null when the event time is missing or
			// undecodable.
			final Map<String, Object> observable = new LinkedHashMap<>(32);

			observable.put("timestamp1", this.time());
			observable.put("logsource", UniversalLinkFormat.this.icdxHostname);

			if (isNotBlank(UniversalLinkFormat.this.customerId)) {
				observable.put("customer_id", UniversalLinkFormat.this.customerId);
			}
			if (isNotBlank(UniversalLinkFormat.this.customerName)) {
				observable.put("customer_name", UniversalLinkFormat.this.customerName);
			}

			observable.put("sourcetype", this.sourceType());
			observable.put("action", this.action());

			observable.put("icdx", this.base());

			return observable;
		}
	}

	/**
	 * Parses a value (object) that is potentially an integer port number. If the value is a number, the value is
	 * returned as an integer. If the value is a string, the string will be parsed as a representation of an integer
	 * port number and the binary value returned. In all other cases, <code>-1</code> is returned.
	 * @param port The value as specified by the user.
	 * @return A binary value of the port number or <code>-1</code>.
	 */
	static private int parsePort(/*@Nullable*/ final Object port) {
		if (port instanceof Number) {
			// Fractions are truncated, so 8080.9 gives 8080. Values beyond the int range wrap.
			return ((Number)port).intValue();
		}
		else if (port instanceof String) {
			try {
				// No trimming: " 80" fails to parse and yields -1. A negative string such as "-5"
				// is returned as is.
				return Integer.parseInt((String)port);
			}
			catch (final NumberFormatException ignore) {
			}
		}

		// A negative value represents undefined; an invalid port number.
		return -1;
	}

	/**
	 * Returns <code>true</code> if the port is redundant (can be omitted) from the URI, otherwise
	 * <code>false</code>.
	 * <p>
	 * Specifically, the following ports are redundant:
	 * <ul><li>80 for scheme "http"</li><li>443 for scheme "https"</ul>
	 * @param scheme The scheme.
	 * @param port Port or -1.
	 * @return <code>true</code> if the port is redundant, otherwise <code>false</code>.
	 */
	static private boolean isPortRedundant(/*@Nullable*/ final String scheme, final int port) {
		// The scheme comparison is case-sensitive, so "HTTP" with port 80 keeps its port.
		return ("http".equals(scheme) && (port == 80))
				|| ("https".equals(scheme) && (port == 443));
	}

	/**
	 * Reads URL fields from an event map on demand. Every method except isGood() dereferences the
	 * map, so callers must check isGood() first.
	 */
	static private class LazyURL {
		/*@Nullable*/
		private final Map<String, Object> urlMap;

		/**
		 * A separate flag is needed because _uri may stay null after a failed parse. It keeps the
		 * text from being parsed again.
		 */
		private boolean _uriInitialized = false;
		/*@Nullable*/
		private URI _uri;

		/**
		 * Initializes a new object with the URL from a map.
		 * @param urlMap A map with the following members: text, scheme, host, port, path, query.
		 */
		LazyURL(final Map<String, Object> urlMap) {
			this.urlMap = urlMap;
		}

		/**
		 * Initializes a new object with the URL from an object that is expected to be a map.
		 * @param url The URL map or any other object.
		 */
		LazyURL(final Object url) {
			this(asMap(url));
		}

		/**
		 * Returns <code>true</code> if the url is acceptable as a ULF url, otherwise <code>false</code>.
		 * <p>
		 * A URL is acceptable if it has a scheme and a host and its method is not CONNECT.
		 * @return <code>true</code> if the URL is acceptable.
		 */
		boolean isGood() {
			// Scheme and host may come from the map fields or from parsing "text". A missing
			// method passes; CONNECT is rejected in any letter case.
			return (null != this.urlMap)
							&& isNotBlank(this.scheme())
							&& isNotBlank(this.host())
							&& !"CONNECT".equalsIgnoreCase(this.method());
		}

		/*@Nullable*/
		String full() {
			final String text = asString(this.urlMap.get("text"));
			// The text takes precedence over the separate fields, even when they disagree.
			if (isNotBlank(text)) {
				// If there is a text element in the URL map use it, possibly normalized if we got a URI.
				this._initURI();

				if (this._uri != null) {
					return this._uri.toString();
				}

				// Text that does not parse as a URI is returned unchanged.
				return text;
			}

			final String scheme = asString(this.urlMap.get("scheme"));
			final String host = asString(this.urlMap.get("host"));
			final int port = parsePort(this.urlMap.get("port"));
			final String path = asString(this.urlMap.get("path"));
			final String query = asString(this.urlMap.get("query"));

			final StringBuilder sb = new StringBuilder();
			// If no text is present, attempt to extract URI members and rebuild the URI from a string.
			if (isNotBlank(scheme)) {
				sb.append(scheme).append("://");
			}
			if (isNotBlank(host)) {
				final boolean needBrackets = (host.indexOf(':') >= 0) && !host.startsWith("[") && !host.endsWith("]");
				if (needBrackets) {
					sb.append('[');
				}
				sb.append(host);
				if (needBrackets) {
					sb.append(']');
				}

				// The port may be considered redundant and omitted if http or https with default port number.
				if ((port >= 0) && !isPortRedundant(scheme, port)) {
					sb.append(':').append(port);
				}
			}
			else {
				// Not reached after isGood(): without text, the host must come from the map.
				return null;
			}
			if (isNotBlank(path)) {
				// A missing leading '/' or '?' is added, so path "a" with query "x=1" gives
				// "/a?x=1".
				if (path.charAt(0) != '/') {
					sb.append('/');
				}
				sb.append(path);
			}
			if (isNotBlank(query)) {
				if (query.charAt(0) != '?') {
					sb.append('?');
				}
				sb.append(query);
			}

			// CAVEAT: Fragment component is ignored.

			return sb.toString();
		}

		private void _initURI() {
			if (!this._uriInitialized) {
				final String text = asString(this.urlMap.get("text"));

				if (isNotBlank(text)) {
					try {
						final URI uri = new URI(text);
						// The port may be considered redundant and omitted if http or https with default port number.
						if (isPortRedundant(uri.getScheme(), uri.getPort())) {
							// Discard port, userinfo and fragment; the raw path and query keep their escapes.
							final String query = uri.getRawQuery();
							this._uri = new URI(uri.getScheme() + "://" + uri.getHost() + uri.getRawPath() + ((null == query) ? "" : ("?" + query)));
						}
						else {
							this._uri = uri;
						}
					}
					catch (final URISyntaxException ignore) {
					}
				}

				this._uriInitialized = true;
			}
		}

		/*@Nullable*/
		String scheme() {
			final String scheme = asString(this.urlMap.get("scheme"));
			// The map field wins over the scheme parsed from the text.
			if (isNotBlank(scheme)) {
				return scheme;
			}

			this._initURI();
			if (this._uri != null) {
				return this._uri.getScheme();
			}

			return null;
		}

		/*@Nullable*/
		String host() {
			final String host = asString(this.urlMap.get("host"));
			// The map field wins over the host parsed from the text.
			if (isNotBlank(host)) {
				return host;
			}

			this._initURI();
			if (this._uri != null) {
				// Null for opaque or registry-based URIs, which then fail isGood().
				return this._uri.getHost();
			}

			return null;
		}

		/*@Nullable*/
		String method() {
			// May be blank or absent - leave to caller to decide
			return asString(this.urlMap.get("method"));
		}
	}

	/**
	* Creates a file ULF observable based on ICDx file data (<code>file</code> or <code>actor.file</code>) contained in
	* the specified <code>event</code>.
	* @param event The event data.
	* @param file The file data from either <code>file</code> or <code>actor.file</code>.
	* @param process Process data from <code>actor</code> or <code>null</code>.
	* @return A new file ULF.
	*/
	/*@NotNull*/
	static private Map<String, Object> makeFileSummary(/*@NotNull*/ final Common common, /*@NotNull*/ final Map<String, Object> event, /*@NotNull*/ final Map<String, Object> file, /*@Nullable*/ final Map<String, Object> process) {
		final Map<String, Object> fileSummary = common.newObservable();

		// src falls back to the event's device_name, then to its device_ip. src_ip falls back to
		// the event's device_ip.
		if (!transferString(file, "src_name", fileSummary, "src")) {
			final String device = asString(getAlternatives(event, "device_name", "device_ip"));
			if (isNotBlank(device)) {
				fileSummary.put("src", device);
			}
		}

		if (!transferString(file, "src_ip", fileSummary, "src_ip")) {
			transferString(event, "device_ip", fileSummary, "src_ip");
		}

		// Each hash has its own slot: sha2 in file_hash, sha1 in file_hash2, md5 in file_hash3.
		transferString(file, "sha2", fileSummary, "file_hash");
		transferString(file, "sha1", fileSummary, "file_hash2");
		transferString(file, "md5", fileSummary, "file_hash3");

		// path is preferred over name.
		final String fileName = asString(getAlternatives(file, "path", "name"));
		if (isNotBlank(fileName)) {
			fileSummary.put("file_name", fileName);
		}

		if (null != process) {
			// Only a numeric pid is copied.
			transferNumber(process, "pid", fileSummary, "process_id");
		}

		return fileSummary;
	}

	/**
	* Creates ULF observables based on an ICDx event.
	* @param event The ICDx event mapped to Json.
	* @return A list of ULF observables in JSON compatible form (maps, strings, numbers, etc.). May be empty.
	*/
	public /*@NotNull*/List<Map<String, Object>> fromEvent(/*@NotNull*/ final Map<String, Object> event) {
		// Observables are appended in a fixed order: connection, event URL, file, file URL, actor
		// file, then email entries. All of them share the base map of one Common.
		final List<Map<String, Object>> list = new ArrayList<>();

		String source;
		LazyURL url;

		final Common common = new Common(event);

		//
		// Connection observable.
		//

		final Map<String, Object> connection = asMap(event.get("connection"));
		if (connection != null) {
			// Added to the list even when none of its fields are present.
			final Map<String, Object> connectionObservable = common.newObservable();

			transferString(connection, "src_name", connectionObservable, "src");
			transferString(connection, "dst_name", connectionObservable, "dest");

			transferString(connection, "src_ip", connectionObservable, "src_ip");
			transferString(connection, "dst_ip", connectionObservable, "dest_ip");

			transferNumber(connection, "src_port", connectionObservable, "src_port");
			transferNumber(connection, "dst_port", connectionObservable, "dest_port");

			// Map "svc_name" to "protocol"; "url.scheme" (see below) is used if it is unavailable.
			final String svcName = asString(connection.get("svc_name"));
			if (isNotBlank(svcName)) {
				connectionObservable.put("protocol", svcName);
			}

			transferNumber(connection, "bytes_download", connectionObservable, "bytes_in");
			transferNumber(connection, "bytes_upload", connectionObservable, "bytes_out");

			transferString(event, "user_name", connectionObservable, "user");
			transferNumber(connection, "http_status", connectionObservable, "status");
			transferString(connection, "http_user_agent", connectionObservable, "http_user_agent");

			url = new LazyURL(connection.get("url"));
			if (url.isGood()) {
				connectionObservable.put("url",url.full());

				// svc_name takes precedence; the URL scheme fills protocol only when it is still
				// missing.
				if (!connectionObservable.containsKey("protocol")) {
					connectionObservable.put("protocol", url.scheme());
				}

				transferHttpMethod(url.method(), connectionObservable);
			}

			list.add(connectionObservable);
		}

		// Computed once and reused as src by both URL observables.
		source = asString(getAlternatives(event, "device_name", "device_ip"));

		//
		// URL observable from the event's url.
		//

		url = new LazyURL(event.get("url"));
		if (url.isGood()) {
			final Map<String, Object> urlObservable = common.newObservable();

			if (isNotBlank(source)) {
				urlObservable.put("src", source);
			}

			transferString(event, "device_ip", urlObservable, "src_ip");

			// dest holds the host only, without a port.
			urlObservable.put("dest", url.host());
			urlObservable.put("url", url.full());
			urlObservable.put("protocol", url.scheme());

			transferString(event, "user_name", urlObservable, "user");
			transferHttpMethod(url.method(), urlObservable);

			list.add(urlObservable);
		}

		//
		// Files (including actor file).
		//

		final Map<String, Object> actor = asMap(event.get("actor"));

		//
		// File included in event.
		//

		final Map<String, Object> file = asMap(event.get("file"));
		if (file != null) {
			// The actor is passed as the process here too, so the event's file also gets the
			// actor's pid.
			final Map<String, Object> fileObservable = makeFileSummary(common, event, file, actor);
			list.add(fileObservable);

			// The file object may include URL data.
			url = new LazyURL(file.get("url"));
			if (url.isGood()) {
				final Map<String, Object> urlObservable = common.newObservable();

				if (source != null && !source.isEmpty()) {
					urlObservable.put("src", source);
				}

				transferString(event, "device_ip", urlObservable, "src_ip");

				urlObservable.put("dest", url.host());
				urlObservable.put("url", url.full());
				urlObservable.put("protocol", url.scheme());

				transferHttpMethod(url.method(), urlObservable);
				// The file URL's method is also copied onto the file observable.
				transferHttpMethod(url.method(), fileObservable);

				list.add(urlObservable);
			}
		}

		//
		// File embedded in actor object.
		//

		if (null != actor) {
			final Map<String, Object> actorFile = asMap(actor.get("file"));
			if (null != actorFile) {
				list.add(makeFileSummary(common, event, actorFile, actor));
			}
		}

		//
		// Email event mapped to email ULF. Sender = event.email.smtp_from (or header_from), receiver = one or more
		// event.email.smtp_to (or header_to).
		//

		final Map<String, Object> email = asMap(event.get("email"));
		if (null != email) {
			final String from = asString(getAlternatives(email, "smtp_from", "header_from"));

			// Build a complete list of recipient strings and then process the list.
			final Object toArrayObject = getAlternatives(email, "smtp_to", "header_to");
			final List<String> toList = new ArrayList<>();
			// Recipients must come as a collection, so a single string recipient is ignored. An
			// empty smtp_to list still hides header_to. Null entries are skipped, but empty
			// strings are kept.
			if (toArrayObject instanceof Collection) {
				for (final Object toObject : (Collection<?>) toArrayObject) {
					final String to = asString(toObject);
					if (null != to) {
						toList.add(to);
					}
				}
			}

			if (toList.isEmpty()) {
				// Without recipients, an observable is only created if there is a sender.
				final Map<String, Object> emailObservable = common.newObservable();

				if (isNotBlank(from)) {
					emailObservable.put("sender", from);

					list.add(emailObservable);
				}
			}
			else {
				// One observable per recipient, each repeating the sender: three recipients give
				// three observables.
				for (final String to : toList) {
					final Map<String, Object> emailObservable = common.newObservable();

					if (isNotBlank(from)) {
						emailObservable.put("sender", from);
					}

					emailObservable.put("receiver", to);

					list.add(emailObservable);
				}
			}
		}

		//
		// Final diagnostics.
		//

		if (logger.isTraceEnabled()) {
			// The level check matters because Json.format runs for the event and for every
			// observable.
			logger.trace("Generated {} observable(s) for event:\n{}", list.size(), Json.format(event));

			for (int i = 0; i < list.size(); i++) {
				logger.trace("Observable[{}]:\n{}", i, Json.format(list.get(i)));
			}
		}

		// Final list of observables in the ULF format.
		return list;
	}
}
