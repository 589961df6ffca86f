/*
 * Runs the native SQL DAO against in-memory H2 databases. The parameterized test pairs an H2
 * compatibility mode with a JDBC URL from which the dialect is detected, so H2 in that mode
 * executes the paging SQL that the dialect produces. The second test checks that queries outside a
 * transaction give their connections back. Both wire the DAO by hand from a session context, a
 * statement builder with an empty interceptor chain, and a data source.
 */
package io.github.belrotra.smart.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.belrotra.smart.data.dao.impl.NativeSqlDaoImpl;
import io.github.belrotra.smart.data.dialect.SimpleDialect;
import io.github.belrotra.smart.data.interceptor.Interceptors;
import io.github.belrotra.smart.data.stmt.impl.StatementBuilderImplementor;
import io.github.belrotra.smart.data.support.DataSourceNativeSessionContext;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Paging of the native SQL DAO with the dialect each database is detected as, run on H2 in that
 * database's mode, and its connections outside a transaction.
 */
class NativeSqlPagingTest {

	@ParameterizedTest
	@CsvSource({ "MySQL, jdbc:mysql://db/x", "MySQL, jdbc:mariadb://db/x", "PostgreSQL, jdbc:postgresql://db/x",
			"Oracle, jdbc:oracle:thin:@db:1521:x", "MSSQLServer, jdbc:sqlserver2012://db",
			"Regular, jdbc:h2:mem:x" })
	void pagesWithTheDetectedDialect(String mode, String url) {
		// The true flag keeps the single connection open when the DAO closes it. The in-memory
		// database, named per mode, therefore survives across statements until destroy at the end.
		SingleConnectionDataSource ds = new SingleConnectionDataSource("jdbc:h2:mem:paging_" + mode + ";MODE=" + mode, "sa", "", true);
		DataSourceNativeSessionContext context = new DataSourceNativeSessionContext();
		context.setDataSource(ds);
		// The dialect comes from the URL column, not from H2; e.g. the mariadb URL runs in H2's
		// MySQL mode.
		context.setDialect(new SimpleDialect(SimpleDialect.getDbType(url, null)));
		StatementBuilderImplementor builder = new StatementBuilderImplementor();
		builder.setInterceptors(new Interceptors());
		NativeSqlDaoImpl dao = new NativeSqlDaoImpl();
		dao.setNativeSessionContext(context);
		dao.setStatementBuilder(builder);

		dao.executeDDL("create table t_page (id int primary key, name varchar(10))");
		dao.batchUpdate("insert into t_page values (?, ?)", new Object[][] { { 1, "a" }, { 2, "b" }, { 3, "c" }, { 4, "d" }, { 5, "e" } });
		// Page 2 with two rows per page, over ids 1 to 5, skips 1 and 2 and returns 3 and 4. The
		// query also fills the total of 5 into the page.
		PageInfo page = new PageInfo(2, 2);
		List<Object> ids = dao.queryScalarList("select id from t_page where id > :min order by id", page,
				Collections.singletonMap("min", 0));
		assertEquals(Arrays.asList(3, 4), ids);
		assertEquals(5, page.getTotalRows());
		// Page 3 holds only the fifth row.
		page.setCurrentPage(3);
		assertEquals(1, dao.querySQL("select id, name from t_page order by id", new Object[0], page).size());
		ds.destroy();
	}

	@Test
	void releasesConnectionsOutsideTransactions() {
		DataSourceNativeSessionContext context = new DataSourceNativeSessionContext();
		// DriverManagerDataSource opens a new connection for each request. DB_CLOSE_DELAY=-1 keeps
		// the in-memory database and its table alive after those connections close.
		context.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:release;DB_CLOSE_DELAY=-1", "sa", ""));
		StatementBuilderImplementor builder = new StatementBuilderImplementor();
		builder.setInterceptors(new Interceptors());
		NativeSqlDaoImpl dao = new NativeSqlDaoImpl();
		dao.setNativeSessionContext(context);
		dao.setStatementBuilder(builder);

		dao.executeDDL("create table t_open (id int)");
		dao.queryScalarList("select id from t_open");
		// only the session counting is still open
		assertEquals(1, ((Number) dao.queryScalar("select count(*) from information_schema.sessions")).intValue());
	}
}
