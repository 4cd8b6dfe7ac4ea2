/*
 * Checks how UniversalLinkFormat splits one event into observables: which parts of the event each
 * yield one, in what order, and which fields every observable shares. It also checks the rules for
 * building URLs, for leaving out blank customer settings and for a time that can't be decoded.
 */
package com.lanretro.dx.anomali;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UniversalLinkFormatTest {
	/**
	 * The three constructor arguments come back in each observable as logsource, customer_id and
	 * customer_name.
	 */
	private final UniversalLinkFormat ulf = new UniversalLinkFormat("icdx-host", "c-1", "Customer");

	@Test
	void fromEventGivesEachObservableInOrder() {
		// The event gives seven observables in order: connection, url, file, the file's url,
		// actor, then one for each smtp_to recipient.
		final List<Map<String, Object>> list = this.ulf.fromEvent(Json.parse("""
				{"time": "2026-01-02T03:04:05.678+01:00", "log_time": 1767319445000, "event_id": 8031, "product_name": "EDR",
				 "uuid": "u-1", "count": 2, "device_name": "ws1", "device_ip": "10.0.0.5", "user_name": "alice",
				 "connection": {"src_ip": "10.0.0.5", "dst_ip": "10.0.0.9", "dst_port": 8080, "svc_name": "http-alt",
				                "url": {"text": "http://intranet:8080/x"}},
				 "url": {"scheme": "http", "host": "example.com", "port": 80, "path": "index.html", "query": "q=1", "method": "POST"},
				 "file": {"path": "/dl/a.exe", "sha2": "s2", "sha1": "s1", "md5": "m5", "url": {"text": "https://dl.example.com/a.exe", "method": "GET"}},
				 "actor": {"pid": 42, "file": {"name": "b.exe", "src_name": "host2"}},
				 "email": {"header_from": "a@x.org", "smtp_to": ["b@y.org", "c@z.org"]}}
				"""));

		final Object base = list.get(0).get("icdx");
		// The +01:00 time is shifted to UTC and keeps its milliseconds, while the numeric
		// log_time, which names the same second, is written without a fraction; only count, uuid
		// and product_name are copied as well.
		assertEquals(Json.parse("""
				{"log_time": "2026-01-02T02:04:05Z", "time": "2026-01-02T02:04:05.678Z", "count": 2, "uuid": "u-1", "product_name": "EDR"}
				"""), base);

		final List<Map<String, Object>> own = new ArrayList<>();
		for (final Map<String, Object> observable : list) {
			// All observables hold the very same icdx map, not copies of it.
			assertSame(base, observable.get("icdx"));
			final Map<String, Object> rest = new LinkedHashMap<>(observable);
			rest.remove("icdx");
			assertEquals("2026-01-02T02:04:05.678Z", rest.remove("timestamp1"));
			assertEquals("icdx-host", rest.remove("logsource"));
			assertEquals("c-1", rest.remove("customer_id"));
			assertEquals("Customer", rest.remove("customer_name"));
			// The sourcetype is product_name prefixed with "ICDx: ", and the numeric event_id
			// becomes the text action.
			assertEquals("ICDx: EDR", rest.remove("sourcetype"));
			assertEquals("8031", rest.remove("action"));
			own.add(rest);
		}
		// In the url observable, the default port 80 is dropped, a slash is put before the path
		// and the query is appended. The file observable maps sha2, sha1 and md5 to file_hash,
		// file_hash2 and file_hash3. The actor observable takes src from src_name, and each email
		// observable carries only sender and receiver.
		assertEquals(List.of(
				Json.parse("{\"src_ip\": \"10.0.0.5\", \"dest_ip\": \"10.0.0.9\", \"dest_port\": 8080, \"protocol\": \"http-alt\", \"user\": \"alice\", \"url\": \"http://intranet:8080/x\"}"),
				Json.parse("{\"src\": \"ws1\", \"src_ip\": \"10.0.0.5\", \"dest\": \"example.com\", \"url\": \"http://example.com/index.html?q=1\", \"protocol\": \"http\", \"user\": \"alice\", \"http_method\": \"POST\"}"),
				Json.parse("{\"src\": \"ws1\", \"src_ip\": \"10.0.0.5\", \"file_hash\": \"s2\", \"file_hash2\": \"s1\", \"file_hash3\": \"m5\", \"file_name\": \"/dl/a.exe\", \"process_id\": 42, \"http_method\": \"GET\"}"),
				Json.parse("{\"src\": \"ws1\", \"src_ip\": \"10.0.0.5\", \"dest\": \"dl.example.com\", \"url\": \"https://dl.example.com/a.exe\", \"protocol\": \"https\", \"http_method\": \"GET\"}"),
				Json.parse("{\"src\": \"host2\", \"src_ip\": \"10.0.0.5\", \"file_name\": \"b.exe\", \"process_id\": 42}"),
				Json.parse("{\"sender\": \"a@x.org\", \"receiver\": \"b@y.org\"}"),
				Json.parse("{\"sender\": \"a@x.org\", \"receiver\": \"c@z.org\"}")), own);
	}

	/** The url observable of an event holding only a url, or null when it gives none. */
	private Object urlOf(final String url) {
		// An event that holds only a url yields at most one observable, so the first item is the
		// url's.
		final List<Map<String, Object>> list = this.ulf.fromEvent(Json.parse("{\"url\": " + url + "}"));
		return list.isEmpty() ? null : list.get(0).get("url");
	}

	@Test
	void urlRules() {
		// A CONNECT method in any letter case, a url without a host, and a non-web scheme each
		// give no url observable.
		assertNull(this.urlOf("{\"text\": \"https://a.example/\", \"method\": \"connect\"}"));
		assertNull(this.urlOf("{\"scheme\": \"http\", \"path\": \"/a\"}"));
		assertNull(this.urlOf("{\"text\": \"mailto:x@y.org\"}"));

		// A connection observable is still produced when its only url is a CONNECT one; it just
		// has no url key.
		final List<Map<String, Object>> connectOnly = this.ulf.fromEvent(Json.parse("{\"connection\": {\"url\": {\"text\": \"https://a.example/\", \"method\": \"CONNECT\"}}}"));
		assertEquals(1, connectOnly.size());
		assertFalse(connectOnly.get(0).containsKey("url"));

		// Port 443 is dropped for https and port 80 for http, while the path and query are kept.
		assertEquals("https://a.example/p?q", this.urlOf("{\"text\": \"https://a.example:443/p?q\"}"));
		assertEquals("http://a.example/p", this.urlOf("{\"scheme\": \"http\", \"host\": \"a.example\", \"port\": 80, \"path\": \"/p\"}"));
		// The port given as the text "443" is kept with http because it isn't http's default, and
		// an IPv6 host is put in brackets.
		assertEquals("http://a.example:443", this.urlOf("{\"scheme\": \"http\", \"host\": \"a.example\", \"port\": \"443\"}"));
		assertEquals("http://[::1]:8080", this.urlOf("{\"scheme\": \"http\", \"host\": \"::1\", \"port\": 8080}"));
	}

	@Test
	void blankCustomerFieldsAndUndecodableTimeAreLeftOut() {
		// An empty customer id and a null name leave those keys out, while an undecodable time
		// keeps timestamp1 with a null value.
		final Map<String, Object> observable = new UniversalLinkFormat("h", "", null)
				.fromEvent(Json.parse("{\"time\": \"yesterday\", \"email\": {\"smtp_from\": \"a@x.org\"}}")).get(0);
		assertFalse(observable.containsKey("customer_id"));
		assertFalse(observable.containsKey("customer_name"));
		assertTrue(observable.containsKey("timestamp1"));
		assertNull(observable.get("timestamp1"));
		assertEquals("a@x.org", observable.get("sender"));
	}
}
