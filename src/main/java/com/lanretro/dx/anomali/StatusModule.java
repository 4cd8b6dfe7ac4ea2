/*
 * Status module for this forwarder that passes its settings, input source and output sink
 * unchanged to ApplicationStatusModule and adds no behaviour of its own.
 */
package com.lanretro.dx.anomali;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
    public StatusModule(/*@NotNull*/ final Settings settings, /*@NotNull*/ final Source<Message> inputSource, /*@NotNull*/ final Sink<Message> outputSink) {
        super(settings, inputSource, outputSink);
    }
}
