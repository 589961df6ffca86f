/*
 * Abstracts a native persistence session and its factory, with connection access, dialect lookup
 * and callbacks that run on the current connection.
 */
package io.github.belrotra.smart.data.support;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.object.ModelWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

public interface NativeSessionContext<TFactory, TSession> {
	Dialect getCurrentDialect();

	Connection getCurrentConnection();

	Connection openConnection() throws SQLException;

	void doWorkInNativeSession(Consumer<Connection> worker);

	<T> T doWorkInNativeSession(Function<Connection, T> worker);

	TFactory getNativeSessionFactory();

	TSession getCurrentNativeSession();

	default <T> T wrap(T model) {
		// The default simply passes the model to ModelWrapper.
		return ModelWrapper.wrap(model);
	}

}
