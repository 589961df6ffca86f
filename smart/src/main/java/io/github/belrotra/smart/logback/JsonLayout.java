/*
 * Turns a logging event into a flat JSON object holding service metadata, current user and office,
 * date, level, thread, logger and message, serialized with a Jackson ObjectMapper. Both doLayout
 * variants go through buildLogginData, which subclasses such as GelfLayout override to change the
 * field set. They also go through formatMessage, which appends the stack trace. The user delegate
 * starts as a mock and, when the layout is built with an application context, is replaced by
 * Context.currentUserDelegate() after each context refresh. Service name, instance and version
 * stay "-" until their setters are called.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.LayoutBase;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.context.CurrentUserDelegate;
import io.github.belrotra.smart.json.JacksonObjectMapperFactoryBean;

import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.StringUtils;

public class JsonLayout extends LayoutBase<ILoggingEvent> implements StreamLayout {

    protected String serviceName = "-";
    protected String instance = "-";
    protected String version = "-";
    private ObjectMapper objMapper;
    private ThrowableProxyConverter errorConvertor;

    /**
     * The mapper and the started throwable converter are created once per layout and reused for
     * every event.
     */
    public JsonLayout() {
        initObjectMapper();
        errorConvertor = new ThrowableProxyConverter();
        errorConvertor.start();
    }

    /**
     * The user delegate is taken from the application context once it is refreshed; until then the
     * mock delegate set at field initialization is used.
     */
    public JsonLayout(ConfigurableApplicationContext context) {
        // this() runs first so that the mapper and converter exist before the listener is
        // registered.
        this();
        if (context != null) {
            context.addApplicationListener(new ApplicationListener<ContextRefreshedEvent>() {
                @Override
                public void onApplicationEvent(ContextRefreshedEvent event) {
                    // A null result here leaves userDelegate null, after which currentUserDelegate
                    // looks up Context.currentUserDelegate() on every call.
                    userDelegate = Context.currentUserDelegate();
                }
            });
        }
    }

    private void initObjectMapper() {
        JacksonObjectMapperFactoryBean fact = new JacksonObjectMapperFactoryBean();
        fact.setFailOnUnknownProperties(false);
        fact.afterPropertiesSet();
        objMapper = fact.getObject();
        // ALWAYS keeps null-valued entries, such as a missing thread name, as JSON nulls instead
        // of dropping the key.
        objMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);

    }

    /**
     * Returns the formatted message alone, or, when the event carries a throwable, the message
     * followed by a line separator and the converted stack trace.
     */
    protected String formatMessage(ILoggingEvent event) {
        String message = event.getFormattedMessage();
        if (event.getThrowableProxy() != null
                && errorConvertor != null) {
            StringBuilder builder = new StringBuilder(message)
                    .append(CoreConstants.LINE_SEPARATOR);
            builder.append(errorConvertor.convert(event));
            return builder.toString();
        }
        return message;
    }


    /**
     * Each call builds a new map, so concurrent events share no map state. user and office fall
     * back to "-" when no delegate is present or a code is empty.
     */
    protected Map<String, Object> buildLogginData(ILoggingEvent event) {
        Map<String, Object> map = new HashMap<>(10);
        map.put("service", serviceName);
        map.put("instance", instance);
        map.put("version", version);
        CurrentUserDelegate cud = currentUserDelegate();
        if (userDelegate != null) {
            map.put("user", ifnull(cud.getUserCode(), "-"));
            map.put("office", ifnull(cud.getOfficeCode(), "-"));
        } else {
            map.put("user", "-");
            map.put("office", "-");
        }
        map.put("date", new Date(event.getTimeStamp()));
        map.put("level", event.getLevel().levelStr);
        map.put("thread", event.getThreadName());
        map.put("logger", event.getLoggerName());
        map.put("message", formatMessage(event));
        return map;

    }


    @Override
    public String doLayout(ILoggingEvent event) {
        try {
            // Jackson failures are rethrown unchecked because Layout.doLayout declares no checked
            // exception.
            return objMapper.writeValueAsString(buildLogginData(event));
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void doLayout(OutputStream stream, ILoggingEvent event) throws Exception {
        Map<String, Object> map = buildLogginData(event);
        // Writes straight to the given stream with no intermediate string; HttpLogAppender uses
        // this variant to fill its request buffer.
        objMapper.writeValue(stream, map);
    }


    /**
     * Empty values count as missing as well as null ones, e.g. ifnull("", "-") gives "-".
     */
    protected String ifnull(String val, String def) {
        return StringUtils.isEmpty(val) ? def : val;
    }

    /**
     * Initialized before any constructor body runs, so the mock delegate is in place even for
     * layouts built without a context.
     */
    private CurrentUserDelegate userDelegate = new CurrentUserDelegate.MockCurrentUserDelegate();

    protected CurrentUserDelegate currentUserDelegate() {
        if (userDelegate == null) {
            return Context.currentUserDelegate();
        }
        return userDelegate;
    }


    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInstance() {
        return instance;
    }

    @Override
    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }
}
