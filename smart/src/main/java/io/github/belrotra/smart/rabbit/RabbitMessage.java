/*
 * Wraps a message body together with optional AMQP properties so that both can travel through Java
 * serialization. writeExternal writes the body object first, then the properties as an AMQP
 * content-header byte array or null. readExternal reads the two objects in that same order. Any
 * change to one method must be made to the other.
 */
package io.github.belrotra.smart.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.ContentHeaderPropertyWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * publisher请使用RabbitMessage包装同消息，subscriber通过RabbitMessage获取到请求头信息.
 *
 * @param <T> 消息体类型
 */
public class RabbitMessage<T> implements Externalizable {
    private AMQP.BasicProperties properties;
    private T body;

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    public AMQP.BasicProperties getProperties() {
        return properties;
    }

    public void setProperties(AMQP.BasicProperties properties) {
        this.properties = properties;
    }

    /**
     * The result is typed with a wildcard, so callers that need a concrete body type must cast.
     */
    public static RabbitMessage<?> with(Object body) {
        RabbitMessage<Object> message = new RabbitMessage<>();
        message.setBody(body);
        return message;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(body);
        if (properties != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The properties are encoded with the client's own content-header writer, so the
            // AMQP.BasicProperties(DataInputStream) constructor in readExternal can parse them
            // back.
            ContentHeaderPropertyWriter writer = new ContentHeaderPropertyWriter(new DataOutputStream(os));
            properties.writePropertiesTo(writer);
            out.writeObject(os.toByteArray());
        } else {
            // A null placeholder is still written so that readExternal always finds a second
            // object to read.
            out.writeObject(null);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Object obj = in.readObject();
        // A null body leaves the current body unchanged, so an instance that already holds a body
        // keeps it.
        if (obj != null) {
            body = (T) obj;
        }
        obj = in.readObject();
        // The instanceof check skips the null placeholder, so properties remain null when none
        // were written.
        if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            InputStream is = new ByteArrayInputStream(bytes);
            this.properties = new AMQP.BasicProperties(new DataInputStream(is));
        }
    }
}
