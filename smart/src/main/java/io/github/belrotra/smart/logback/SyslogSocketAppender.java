/*
 * Sends logback events as syslog messages over a SyslogOutputStream, and can copy error events and
 * send failures to a console appender. append drops events when the appender is stopped or when
 * they fall below an optional minimum level. It then wraps each event in a proxy that adds the
 * stack trace to the formatted message, and splits text longer than 60,000 characters into
 * separate events. appendCore lays out each resulting event, cuts it to the maximum message size,
 * and writes and flushes it. append relies on createOutputStream having set sos and started
 * errorConvertor.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggerContextVO;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.net.SyslogAppenderBase;
import ch.qos.logback.core.net.SyslogOutputStream;

import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Marker;

/**
 * Syslog socket appender.
 *
 */
public class SyslogSocketAppender extends SyslogAppenderBase<ILoggingEvent> implements LogAppender<ILoggingEvent> {
	/**
	 * Characters per chunk of a long message; a 130,000-character message is sent as three events
	 * of 60,000, 60,000 and 10,000 characters.
	 */
	private static final int MAX_MESSAGE_SIZE_LIMIT = 60 * 1000;
	private SyslogOutputStream sos;
	private Layout<ILoggingEvent> layout;
	private Appender<ILoggingEvent> console;

	/**
	 * Turns an event's throwable proxy into stack-trace text for LoggingEventProxy;
	 * createOutputStream starts it before any events are written.
	 */
	private ThrowableProxyConverter errorConvertor = new ThrowableProxyConverter();
	/**
	 * Minimum level to send; null lets every level through.
	 */
	private Level level;

	/**
	 * Defaults are UTF-8 encoding, appender name "logstash" and syslog facility NEWS; setters
	 * called later can override them.
	 */
	public SyslogSocketAppender() {
		setCharset(StandardCharsets.UTF_8);
		setName("logstash");
		setFacility("NEWS");
	}

	@Override
	public SyslogOutputStream createOutputStream() throws UnknownHostException, SocketException {
		this.errorConvertor.start();
		sos = new SyslogOutputStream(getSyslogHost(), getPort());
		return sos;
	}

	@Override
	public void setLayout(Layout<ILoggingEvent> layout) {
		this.layout = layout;
	}

	@Override
	public Layout<ILoggingEvent> buildLayout() {
		return layout;
	}

	/**
	 * Every event gets severity 0, whatever its logback level.
	 */
	@Override
	public int getSeverityForEvent(Object eventObject) {
		return 0;
	}

	/**
	 * Only the host and port of the URI are used; a URI without a port yields -1 from getPort.
	 */
	@Override
	public void setUri(URI uri) {
		setSyslogHost(uri.getHost());
		setPort(uri.getPort());
	}

	@Override
	protected void append(ILoggingEvent eventObject) {
		if (!isStarted()) {
			return;
		}
		// Compares numeric levels: with level set to INFO (20000), a DEBUG event (10000) is
		// dropped.
		if (level != null && eventObject.getLevel().levelInt < level.levelInt) {
			return;
		}
		// Error events are copied to the console as well as sent to syslog below.
		if (this.console != null && Level.ERROR.equals(eventObject.getLevel())) {
			this.console.doAppend(eventObject);
		}

		try {
			// From here on the event reports no throwable, and its formatted message already
			// carries the stack trace.
			eventObject = new LoggingEventProxy(eventObject);
			String message = eventObject.getFormattedMessage();
			if (message.length() > MAX_MESSAGE_SIZE_LIMIT) {
				CharBuffer buffer = CharBuffer.wrap(message);
				buffer.position(0);
				while (buffer.hasRemaining()) {
					char[] chars = new char[Math.min(MAX_MESSAGE_SIZE_LIMIT, buffer.remaining())];
					buffer.get(chars);
					// Each chunk becomes a new event that copies the caller data, level, context,
					// logger, marker, MDC, thread and timestamp. The argument array is null, so
					// the chunk text is used as it stands and is not formatted again.
					LoggingEvent logObject = new LoggingEvent();
					logObject.setArgumentArray(null);
					logObject.setCallerData(eventObject.getCallerData());
					logObject.setLevel(eventObject.getLevel());
					logObject.setLoggerContextRemoteView(eventObject.getLoggerContextVO());
					logObject.setLoggerName(eventObject.getLoggerName());
					logObject.setMarker(eventObject.getMarker());
					logObject.setMDCPropertyMap(eventObject.getMDCPropertyMap());
					logObject.setThreadName(eventObject.getThreadName());
					logObject.setTimeStamp(eventObject.getTimeStamp());
					logObject.setMessage(new String(chars));
					appendCore(logObject);
				}
			} else {
				appendCore(eventObject);
			}
		} catch (Exception ex) {
			this.addError(ex.getMessage(), ex);
			if (this.console != null) {
				this.console.doAppend(eventObject);
				this.console.addError(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Lays out one event and writes it; a null layout result sends nothing. The length cut counts
	 * characters, not encoded bytes.
	 */
	private void appendCore(ILoggingEvent eventObject) throws Exception {
		String msg = this.layout.doLayout(eventObject);
		if (msg == null) {
			return;
		}
		if (msg.length() > getMaxMessageSize()) {
			msg = msg.substring(0, getMaxMessageSize());
		}
		sos.write(msg.getBytes(getCharset()));
		sos.flush();
		// Hands the event and stream to the base class hook after the flush.
		postProcess(eventObject, sos);
	}

	@Override
	public void setConsole(Appender<ILoggingEvent> console) {
		this.console = console;
	}

	/**
	 * Adapts ILoggingEvent to append the exception stack trace to the formatted
	 * message and hides the throwable proxy.
	 *
	 */
	private class LoggingEventProxy implements ILoggingEvent {
		/**
		 * The wrapped event; every accessor delegates to it except the two that are overridden.
		 */
		private ILoggingEvent eventObject;

		public LoggingEventProxy(ILoggingEvent eventObject) {
			super();
			this.eventObject = eventObject;
		}

		@Override
		public String getThreadName() {
			return eventObject.getThreadName();
		}

		@Override
		public Level getLevel() {
			return eventObject.getLevel();
		}

		@Override
		public String getMessage() {
			return eventObject.getMessage();
		}

		@Override
		public Object[] getArgumentArray() {
			return eventObject.getArgumentArray();
		}

		@Override
		public String getFormattedMessage() {
			// With a throwable, the message is followed by a line separator and then the converted
			// stack trace.
			if (eventObject.getThrowableProxy() == null) {
				return eventObject.getFormattedMessage();
			}
			StringBuilder builder = new StringBuilder(eventObject.getFormattedMessage());
			builder.append(CoreConstants.LINE_SEPARATOR);
			builder.append(errorConvertor.convert(eventObject));
			return builder.toString();
		}

		@Override
		public String getLoggerName() {
			return eventObject.getLoggerName();
		}

		@Override
		public LoggerContextVO getLoggerContextVO() {
			return eventObject.getLoggerContextVO();
		}

		/**
		 * Hidden so that a layout does not render the exception a second time after
		 * getFormattedMessage has already added it.
		 */
		@Override
		public IThrowableProxy getThrowableProxy() {
			return null;
		}

		@Override
		public StackTraceElement[] getCallerData() {
			return eventObject.getCallerData();
		}

		@Override
		public boolean hasCallerData() {
			return eventObject.hasCallerData();
		}

		@Override
		public Marker getMarker() {
			return eventObject.getMarker();
		}

		@Override
		public Map<String, String> getMDCPropertyMap() {
			return eventObject.getMDCPropertyMap();
		}

		@Override
		public Map<String, String> getMdc() {
			return eventObject.getMdc();
		}

		@Override
		public long getTimeStamp() {
			return eventObject.getTimeStamp();
		}

		@Override
		public void prepareForDeferredProcessing() {
			eventObject.prepareForDeferredProcessing();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.github.belrotra.smart.logback.LogAppender#setLevel(ch.qos.logback.classic.
	 * Level)
	 */
	@Override
	public void setLevel(Level level) {
		this.level = level;
	}
}
