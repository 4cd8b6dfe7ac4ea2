/*
 * Forwards message batches over one TCP connection to the configured host and port. Each event
 * becomes zero or more observables via UniversalLinkFormat, and each observable is written as one
 * JSON line. The socket opens lazily on the first attempt and is reused across batches; it is
 * dropped after any IOException and closed in shutdown. On an IOException the batch is retried
 * with backoff from its first event, so lines written before the failure are sent again. Single
 * events, collections and message lists are rejected.
 */
package com.lanretro.dx.anomali;

import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.retry.RetryHelper;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Localhost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Anomali forwarding module using the "universal link format" (ULF). */
public class AnomaliForwarderModule extends ForwarderModule {
	static private final Logger logger = LoggerFactory.getLogger(AnomaliForwarderModule.class);

	private final ForwarderStatistics stats;

	private final String host;
	private final int port;

	private final RetryHelper retryHelper;

	private final UniversalLinkFormat universalLinkFormat;

	/**
	 * The connection stays open across batches. Null means the next attempt connects first; it is
	 * reset after an IOException and at shutdown.
	 */
	private Socket socket;

	public AnomaliForwarderModule(/*@NotNull*/ final Settings settings, /*@NotNull*/ final Source<Message> source) {
		super(settings, source);

		this.stats = new ForwarderStatistics(settings);

		this.host = settings.getString("host");
		// The port setting must hold an Integer: any other type fails the cast, and a missing
		// value fails on unboxing, so construction throws.
		this.port = (Integer)settings.get("port");

		// Customer id and name may be absent; observables only carry them when they are non-blank.
		this.universalLinkFormat = new UniversalLinkFormat(Localhost.hostname, (String)settings.get("customer_id"), (String)settings.get("customer_name"));

		this.retryHelper = RetryHelper.builder().standardSettings(settings.toMap()).build();
	}

	@Override
	public void init() throws Exception {
		super.init();

		this.stats.register(statistics());
	}

	/**
	 * Closes the connection kept across batches.
	 * @throws Exception If the connection can't be closed.
	 */
	@Override
	public void shutdown() throws Exception {
		if (null != this.socket) {
			this.socket.close();
			this.socket = null;
		}

		super.shutdown();
	}

	@Override
	protected void forward(/*@NotNull*/ final Map<String, Object> data, /*@Nullable*/ final Map<String, Object> meta) {
		throw new UnsupportedOperationException("forward single event not supported");
	}

	@Override
	protected void forward(/*@NotNull*/ final Collection<Map<String, Object>> data, /*@Nullable*/ final Map<String, Object> meta) {
		throw new UnsupportedOperationException("forward collection not supported");
	}

	@Override
	protected void forward(final MessageList messageList) {
		throw new UnsupportedOperationException("forward message list not supported");
	}

	@Override
	protected void forward(final MessageBatch messageBatch) throws InterruptedException {
		// A fresh backoff per batch restarts the pause sequence for every batch instead of
		// carrying growth over from earlier failures.
		final RetryHelper.Backoff backoff = this.retryHelper.newBackoff();

		int attempt = 0;

		// The loop leaves only by the break after the whole batch is written, by an interrupted
		// sleep, or by an exception other than IOException.
		while (true) {
			attempt++;

			try {
				if (null == this.socket) {
					if (logger.isInfoEnabled()) {
						logger.info("forward attempt {} - connecting to {}:{}", attempt, this.host, this.port);
					}
					this.socket = new Socket(this.host, this.port);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("forward attempt {} - processing message batch of size {}", attempt, messageBatch.size());
				}

				final OutputStream os = this.socket.getOutputStream();

				for (final Map<String, Object> event : messageBatch) {
					final List<Map<String, Object>> observables = this.universalLinkFormat.fromEvent(event);

					// Events that map to no observables cause no write, flush or statistics
					// update.
					if (!observables.isEmpty()) {
						for (final Map<String, Object> observable : observables) {
							os.write(Json.toBytes(observable));
							os.write('\n');
						}

						// Flushing per event pushes its lines out before they are counted as
						// successful.
						os.flush();

						this.stats.successful(observables.size());
					}
				}

				break;
			}
			catch (IOException e) {
				// Closing and clearing the socket makes the next attempt reconnect instead of
				// reusing a broken stream.
				if (null != this.socket) {
					try {
						this.socket.close();
					}
					catch (Exception e2) {
						// A failure to close is kept as suppressed on the original exception, so
						// it appears in the warning below.
						e.addSuppressed(e2);
					}
					this.socket = null;
				}

				final long pauseMillis = backoff.nextPauseMillis();

				logger.warn("forward attempt {} - caught exception (will retry in {} ms)", attempt, pauseMillis, e);
				// An interrupt here ends the retries and propagates out of forward.
				Thread.sleep(pauseMillis);
			}
		}
	}
}
