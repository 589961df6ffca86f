/*
 * Lets a layout write an event straight to an output stream and receive a service name, instance
 * and version; HttpLogAppender renders every request body through it.
 */
package io.github.belrotra.smart.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.OutputStream;

public interface StreamLayout {

    void setServiceName(String serviceName);

    void setInstance(String instance);

    void setVersion(String version);

    void doLayout(OutputStream stream, ILoggingEvent event) throws Exception;
}
