/*
 * Adds to logback's Appender the configuration setters that LogbackInitializer calls on a remote
 * appender: target URI, layout, minimum level, and a console appender used as a local fallback.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.Layout;

import java.net.URI;

public interface LogAppender<E> extends Appender<E> {

    void setConsole(Appender<ILoggingEvent> console);

    void setLayout(Layout<ILoggingEvent> layout);

    void setContext(Context context);

    void setUri(URI uri);

    void setLevel(Level level);
}
