/*
 * Builds a GELF 1.1 message map for each logging event by reusing JsonLayout's serialization path.
 * JsonLayout's doLayout calls the overridden buildLogginData, which fills the standard GELF keys
 * and the underscore-prefixed custom fields. The host name is fixed once in start, taken from
 * setHostName or from a local lookup, so start must run before events are laid out or "host" comes
 * out null. Levels are turned into syslog-style numbers by toGelfNumericValue.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import io.github.belrotra.smart.context.CurrentUserDelegate;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

public class GelfLayout extends JsonLayout {

    private String hostName;

    public GelfLayout() {

    }

    public GelfLayout(ConfigurableApplicationContext context) {
        super(context);
    }

    @Override
    protected Map<String, Object> buildLogginData(ILoggingEvent event) {
        Map<String, Object> map = new HashMap<>(14);

        map.put("version", "1.1");
        // GELF timestamps are in seconds, and integer division drops the milliseconds, e.g.
        // 12345678 ms becomes 12345.
        map.put("timestamp", event.getTimeStamp() / 1000);
        map.put("level", toGelfNumericValue(event.getLevel()));
        map.put("host", hostName);

        // custom fields
        map.put("_service", serviceName);
        map.put("_instance", instance);
        map.put("_version", version);
        // A delegate that returns null or empty codes yields "-" through ifnull, the same result
        // as having no delegate.
        CurrentUserDelegate cud = currentUserDelegate();
        if (cud != null) {
            map.put("_user", ifnull(cud.getUserCode(), "-"));
            map.put("_office", ifnull(cud.getOfficeCode(), "-"));
        } else {
            map.put("_user", "-");
            map.put("_office", "-");
        }
        map.put("_date", new Date(event.getTimeStamp()));
        map.put("_log_level", event.getLevel().levelStr);
        map.put("_thread", event.getThreadName());
        map.put("_logger", event.getLoggerName());

        // short_message carries the formatted message with any stack trace that formatMessage
        // appends.
        map.put("short_message", formatMessage(event));
        return map;
    }

    @Override
    public void start() {
        if (StringUtils.isEmpty(hostName)) {
            hostName = getLocalHostName();
        }
        super.start();
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }


    /**
     * Maps logback levels to syslog severities: OFF 0, ERROR 3, WARN 4, INFO 6, and DEBUG, TRACE,
     * ALL or any other name 7. Matching is on levelStr, so only the exact upper-case names hit a
     * case.
     */
    static int toGelfNumericValue(Level level) {
        switch (level.levelStr) {
            case "OFF":
                return 0;
            case "ERROR":
                return 3;
            case "WARN":
                return 4;
            case "INFO":
                return 6;
            case "DEBUG":
                return 7;
            case "TRACE":
                return 7;
            case "ALL":
                return 7;
        }
        return 7;
    }


    /**
     * Prefers the canonical name when it looks fully qualified, else the plain host name. If the
     * local lookup fails, it takes the first address of the first network interface as a textual
     * IP. Any exception along the way, including one from nextElement on an empty enumeration, is
     * printed and yields "localhost".
     */
    private static String getLocalHostName() {
        try {
            try {
                String canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
                if (isFQDN(canonicalHostName)) {
                    return canonicalHostName;
                }
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {

                NetworkInterface networkInterface = NetworkInterface.getNetworkInterfaces().nextElement();
                if (networkInterface == null) {
                    throw e;
                }

                InetAddress ipAddress = networkInterface.getInetAddresses().nextElement();
                if (ipAddress == null) {
                    throw e;
                }

                return ipAddress.getHostAddress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "localhost";
        }
    }


    private static boolean isFQDN(String hostname) {
        return hostname.contains(".") && !hostname.matches("\\d+(\\.\\d+){3}");
    }

}
