/*
 * Checks that DigestPasswordDataSource takes its password in encoded form. An H2 database is first
 * opened with the plain password, then a data source given that password's encoded form must
 * connect, and one given the encoded form of another password must fail.
 */
package io.github.belrotra.smart.framework.orm.support;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import io.github.belrotra.smart.framework.core.util.PasswordEncoderUtils;

class DigestPasswordDataSourceTest {

	private static final String URL = "jdbc:h2:mem:digest;DB_CLOSE_DELAY=-1";

	private DigestPasswordDataSource dataSource(String password) throws SQLException {
		// The first connection creates the in-memory database with this user, and
		// DB_CLOSE_DELAY=-1 keeps it alive after the close.
		DriverManager.getConnection(URL, "app", "s3cret").close();
		DigestPasswordDataSource ds = new DigestPasswordDataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl(URL);
		ds.setUsername("app");
		ds.setPassword(password);
		return ds;
	}

	@Test
	void opensConnectionsWithEncodedPassword() throws SQLException {
		try (Connection con = dataSource(PasswordEncoderUtils.encodePassword("s3cret")).getConnection()) {
			assertTrue(con.isValid(1));
		}
	}

	@Test
	void refusesWrongEncodedPassword() {
		assertThrows(SQLException.class, () -> dataSource(PasswordEncoderUtils.encodePassword("wrong")).getConnection().close());
	}
}
