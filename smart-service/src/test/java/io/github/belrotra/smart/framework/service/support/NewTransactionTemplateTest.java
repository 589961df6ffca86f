/*
 * Checks that NewTransactionTemplate runs a callback in a new transaction on a named target of the
 * MultiDataSource and then returns to the caller's data source, also when the callback throws.
 */
package io.github.belrotra.smart.framework.service.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.belrotra.smart.framework.service.ServiceTestApplication;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(classes = ServiceTestApplication.class)
class NewTransactionTemplateTest {

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	PlatformTransactionManager transactionManager;

	/**
	 * H2's DATABASE() gives the current database name, here FIRST or SECOND, showing which target
	 * the JdbcTemplate uses.
	 */
	String database() {
		return jdbc.queryForObject("select database()", String.class);
	}

	@Test
	void runsTheCallbackOnTheNamedDataSourceInANewTransaction() {
		NewTransactionTemplate template = new NewTransactionTemplate();
		new TransactionTemplate(transactionManager).execute(outer -> {
			assertEquals("FIRST", database());
			// The inner callback must see a new transaction on second; after it, the outer
			// transaction is on first again.
			assertEquals(Arrays.asList(true, "SECOND"), template.execute("second", inner -> Arrays.asList(inner.isNewTransaction(), database())));
			assertEquals("FIRST", database());
			return null;
		});
		// The callback's exception reaches the caller unchanged, and the default database is in
		// use afterwards.
		assertThrows(IllegalStateException.class, () -> template.execute("second", inner -> {
			throw new IllegalStateException();
		}));
		assertEquals("FIRST", database());
	}
}
