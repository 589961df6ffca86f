/*
 * Sends each accepted logging event as an asynchronous HTTP POST with a JSON content type, with
 * the body rendered by a StreamLayout. append filters by level, renders the event into a
 * LogRequestInfo on the calling thread, and enqueues it on the OkHttp client created in start.
 * That one object serves as both the request body and the callback. An optional console appender
 * receives ERROR events directly and any event whose send fails. setUri and setLayout must be
 * called before events arrive, because append uses url and layout without checks.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;

import org.springframework.util.StringUtils;

public class HttpLogAppender extends UnsynchronizedAppenderBase<ILoggingEvent> implements LogAppender<ILoggingEvent> {

    private HttpUrl url;
    private StreamLayout layout;
    private OkHttpClient client;
    private Appender<ILoggingEvent> console;
    private MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
    private Level level;

    public HttpLogAppender() {
        setName("http");
    }

    @Override
    protected void append(ILoggingEvent eventObject) {
        if (!isStarted())
            return;
        // Events below the threshold are dropped, e.g. with level WARN an INFO event is skipped.
        // With no level set, every event passes.
        if (this.level != null && eventObject.getLevel().levelInt < this.level.levelInt)
            return;

        // ERROR events are mirrored to the console before sending, so they show locally even when
        // the remote side is unreachable.
        if (console != null && Level.ERROR.equals(eventObject.getLevel())) {
            console.doAppend(eventObject);
        }
        try {
            if (eventObject instanceof LoggingEvent) {
                LoggingEvent evt = (LoggingEvent) eventObject;
                // The thread name is filled in while still on the logging thread, because
                // rendering and callbacks can run on other threads.
                if (StringUtils.isEmpty(evt.getThreadName())) {
                    evt.setThreadName(Thread.currentThread().getName());
                }
            }
            // Constructing LogRequestInfo renders the body immediately, so a layout failure lands
            // in the catch below and the event falls back to the console.
            LogRequestInfo requestInfo = new LogRequestInfo(eventObject);
            Request request = new Request.Builder()
                    .url(this.url)
                    .post(requestInfo)
                    .build();
            client.newCall(request).enqueue(requestInfo);
        } catch (Exception ex) {
            addError(ex.getMessage(), ex);
            if (console != null) {
                console.doAppend(eventObject);
                console.addError(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void setConsole(Appender<ILoggingEvent> console) {
        this.console = console;
    }


    /**
     * Layouts that cannot write to a stream are wrapped in StreamLayoutWrapper, so the rest of the
     * appender only deals with StreamLayout.
     */
    @Override
    public void setLayout(Layout<ILoggingEvent> layout) {
        if (layout instanceof StreamLayout) {
            this.layout = (StreamLayout) layout;
        } else {
            this.layout = new StreamLayoutWrapper(layout);
        }
    }

    @Override
    public void start() {
        // The client is built here rather than in the constructor, so each start creates a fresh
        // client with a 30 s connect timeout and a 120 s write timeout.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        super.start();
    }

    @Override
    public void setUri(URI uri) {
        url = HttpUrl.get(uri);
    }

    @Override
    public void setLevel(Level level) {
        this.level = level;
    }


    /**
     * Request body and response callback for a single event. The JSON is serialized once into an
     * in-memory buffer at construction, and the event is kept so that a failed send can hand it to
     * the console.
     */
    class LogRequestInfo extends RequestBody implements Callback {

        private ILoggingEvent eventObject;
        // Rendered here on the logging thread, where the request's current user is still known.
        private final Buffer body = new Buffer();

        public LogRequestInfo(ILoggingEvent eventObject) throws IOException {
            this.eventObject = eventObject;
            render(body);
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // snapshot copies the buffer without consuming it, so the same body can be written
            // again if the client repeats the request.
            sink.write(body.snapshot());
        }

        private void render(BufferedSink sink) throws IOException {
            OutputStream stream = sink.outputStream();
            try {
                layout.doLayout(stream, eventObject);
            } catch (IOException ex) {
                throw ex;
            } catch (Exception ex) {
                // Non-IO failures are wrapped so that render fits the IOException contract of the
                // constructor.
                throw new IOException(ex);
            }
        }

        @Override
        public void onFailure(Call call, IOException ex) {
            if (console != null) {
                console.doAppend(eventObject);
                console.addError(ex.getMessage(), ex);
            } else {
                ex.printStackTrace();
            }
        }

        /**
         * The response is ignored, so non-2xx statuses are not reported; it is closed to release the
         * connection.
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            response.close();
        }
    }


}
