/*
 * Adapts an ordinary logback Layout to StreamLayout so that HttpLogAppender can use any configured
 * layout. Each event is rendered to a string by the wrapped layout and written to the stream as
 * UTF-8. The metadata setters accept their values and ignore them.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

class StreamLayoutWrapper implements StreamLayout {

    private Layout<ILoggingEvent> layout;

    public StreamLayoutWrapper(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    @Override
    public void setServiceName(String appName) {
    }

    @Override
    public void setInstance(String instance) {
    }

    @Override
    public void setVersion(String version) {
    }

    @Override
    public void doLayout(OutputStream stream, ILoggingEvent event) throws Exception {
        String logData = layout.doLayout(event);
        // StreamUtils.copy flushes the stream but leaves it open, so the caller keeps ownership of
        // the stream.
        StreamUtils.copy(logData, StandardCharsets.UTF_8, stream);
    }
}
