/*
 * Attaches a remote log appender to the logback root logger when three conditions hold: the Spring
 * environment defines LOGBACK_REMOTE_LOG_URL, the root logger is logback's, and
 * LOGBACK_REMOTE_LOG_DISABLE is not "true". initialize checks these conditions. doInitialize then
 * picks the appender from the URL scheme and the layout from LOGBACK_REMOTE_LOG_FORMAT, and fills
 * the layout's service metadata from the environment. It also applies either a level threshold or
 * console handling, then attaches and starts both objects.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * write log to external http/https/syslog server as well as console appender
 * if environment var had "LOGBACK_REMOTE_LOG_URL" define, than initialize else not
 */
public class LogbackInitializer {

    public static void initialize(ConfigurableApplicationContext context) {
        if (context == null) {
            return;
        }
        final Environment env = context.getEnvironment();
        Logger slf4jLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The class is compared by name so that any other SLF4J binding returns early instead of
        // failing the cast below.
        if (slf4jLogger == null
                || !"ch.qos.logback.classic.Logger".equals(slf4jLogger.getClass().getName())) {
            return;
        }
        String url = env.getProperty("LOGBACK_REMOTE_LOG_URL");
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if ("true".equals(env.getProperty("LOGBACK_REMOTE_LOG_DISABLE")))
            return;
        doInitialize((ch.qos.logback.classic.Logger) slf4jLogger, url, env, context);
    }

    private static void doInitialize(ch.qos.logback.classic.Logger logger, String url, Environment env, ConfigurableApplicationContext context) {
        URI uri = URI.create(url);
        LogAppender<ILoggingEvent> appender;
        // Only http and https get the HTTP appender; any other scheme, or none, uses
        // SyslogSocketAppender.
        if ("http".equals(uri.getScheme())
                || "https".equals(uri.getScheme())) {
            appender = new HttpLogAppender();
        } else {
            appender = new SyslogSocketAppender();
        }
        appender.setUri(uri);
        appender.setContext(logger.getLoggerContext());

        JsonLayout layout;
        // "json" in any letter case selects the plain JSON layout; any other value or none selects
        // GELF.
        if ("json".equalsIgnoreCase(env.getProperty("LOGBACK_REMOTE_LOG_FORMAT"))) {
            layout = new JsonLayout(context);
        } else {
            layout = new GelfLayout(context);
        }
        layout.setContext(logger.getLoggerContext());
        layout.setServiceName(env.getProperty("spring.application.name"));
        layout.setInstance(getInstance(env));
        layout.setVersion(env.getProperty("SERVICE_VERSION"));

        appender.setLayout(layout);

        Level level = toLevel(env.getProperty("LOGBACK_REMOTE_LOG_LEVEL"));
        // ALL means no threshold, so the remote appender gets every event that reaches the root
        // logger.
        if (Level.ALL.equals(level)) {
            // Unless console output is explicitly kept, the first ConsoleAppender is moved off the
            // root logger and handed to the remote appender. From then on the console only
            // receives what the remote appender passes to it.
            if (!"true".equals(env.getProperty("LOGBACK_CONSOLE_ENABLE"))) {
                //detach Console appender
                Appender<ILoggingEvent> console = null;
                for (Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders(); it != null && it.hasNext(); ) {
                    Appender<ILoggingEvent> tmp = it.next();
                    if (tmp instanceof ConsoleAppender) {
                        console = tmp;
                        break;
                    }
                }
                if (console != null) {
                    logger.detachAppender(console);
                    appender.setConsole(console);
                }
            }
        } else {
            // With a specific level the console stays attached, and the appender drops events
            // below that level.
            appender.setLevel(level);
        }

        // The appender is attached before it is started, so events arriving in between reach an
        // appender that is not yet started and are not sent.
        logger.addAppender(appender);
        layout.start();
        appender.start();
    }

    /**
     * Case-insensitive. Null, empty or any unknown name returns ALL, e.g. "warn" gives WARN and
     * "verbose" gives ALL.
     */
    private static Level toLevel(String lvl) {
        if ("OFF".equalsIgnoreCase(lvl)) {
            return Level.OFF;
        }
        if ("ERROR".equalsIgnoreCase(lvl)) {
            return Level.ERROR;
        }
        if ("WARN".equalsIgnoreCase(lvl)) {
            return Level.WARN;
        }
        if ("INFO".equalsIgnoreCase(lvl)) {
            return Level.INFO;
        }
        if ("DEBUG".equalsIgnoreCase(lvl)) {
            return Level.DEBUG;
        }
        if ("TRACE".equalsIgnoreCase(lvl)) {
            return Level.TRACE;
        }
        return Level.ALL;
    }


    /**
     * Resolves an instance id in this order: SERVICE.INSTANCE if set; otherwise the last path
     * segment of the first non-empty line of /proc/self/cgroup, cut to 12 characters unless
     * SERVICE.USE.FULLID is "true"; otherwise the local host name.
     */
    private static String getInstance(Environment env) {
        String instance = env.getProperty("SERVICE.INSTANCE");
        if(!StringUtils.isEmpty(instance)) {
            return instance;
        }
        try {
            File file = new File("/proc/self/cgroup");
            if (file.exists() && file.canRead()) {
                try (InputStream is = new FileInputStream(file)) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(is, StandardCharsets.UTF_8));
                    Optional<String> line = reader.lines().filter(tmp -> !StringUtils.isEmpty(tmp)).findFirst();
                    if (line.isPresent()) {
                        String val = line.get();
                        // For a line "1:cpu:/docker/0123456789abcdef" the segment is
                        // "0123456789abcdef", which is truncated to "0123456789ab". A line ending
                        // in "/" gives an empty string, which falls through to the host name.
                        int pos = val.lastIndexOf('/');
                        if (pos > -1) {
                            val = val.substring(pos + 1);
                        }
                        if (val != null && !"true".equals(env.getProperty("SERVICE.USE.FULLID"))) {
                            val = val.substring(0, Math.min(12, val.length()));
                        }
                        instance = val;
                    }
                }
            }
            if (StringUtils.isEmpty(instance)) {
                instance = InetAddress.getLocalHost().getHostName();
            }
        } catch (Exception ex) {
            // Errors are printed rather than thrown, so the returned instance may then be null.
            ex.printStackTrace();
        }

        return instance;
    }
}
