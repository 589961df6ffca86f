/*
 * Exercises the data layer on H2 without a web server. Each test hands a lambda to
 * DemoManager.work, which supplies the native SQL DAO and the entity DAO, and the transactions
 * test shows it rolls back when the lambda throws. Tables are refilled before every test, and the
 * mock user from login is cleared after it, since office filtering reads that user.
 */
package com.mcbs.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.belrotra.smart.cloudboot.core.BaseApplication;
import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.context.CurrentUserDelegate;
import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.exception.QueryException;
import io.github.belrotra.smart.data.officecode.OfficeCodeInjectionInterceptor;
import io.github.belrotra.smart.data.support.BasicDataSourceSupport;
import io.github.belrotra.smart.data.support.TransactionTemplateSupport;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.UserSessionModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Office filtering covers only tables matching t_office_*, so t_demo stays unfiltered. Overriding
 * is allowed so H2DatabaseId's provider can replace any other.
 */
@SpringBootTest(classes = { BaseApplication.class, DataServiceTest.H2DatabaseId.class },
		webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
		"spring.datasource.type=io.github.belrotra.smart.data.support.BasicDataSourceSupport",
		"cloudsmart-data.officeCodeInjection.includes=t_office_*", "sys.basePackage=com.mcbs.data",
		"spring.main.allow-bean-definition-overriding=true" })
class DataServiceTest {

	/**
	 * H2 has no MyBatis database id of its own: the DAO's inserts, updates and deletes run here
	 * with the PostgreSQL provider's SQL.
	 */
	static class H2DatabaseId {
		@Bean
		DatabaseIdProvider databaseIdProvider() {
			// The same id is given for every data source.
			return dataSource -> "postgresql";
		}
	}

	@Autowired
	private DemoManager manager;

	@Resource(name = "cloudsmart-data.nativeSqlDao")
	private NativeSqlDao sqlDao;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private DataSource dataSource;

	public static class DemoRow {
		private Integer id;
		private String name;
		private Integer amount;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getAmount() {
			return amount;
		}

		public void setAmount(Integer amount) {
			this.amount = amount;
		}
	}

	// create if not exists plus delete keeps one schema across tests and gives each the same rows:
	// ids 1 to 4 with amounts 10 to 40.
	@BeforeEach
	void tables() {
		manager.work((sql, dao) -> {
			sql.executeDDL("create table if not exists t_demo (id int primary key, name varchar(20), amount int)");
			sql.executeDDL("create table if not exists t_office_order (id bigint primary key, office_code varchar(10), "
					+ "title varchar(20), amount int)");
			sql.executeDDL("delete from t_demo");
			sql.executeDDL("delete from t_office_order");
			return sql.batchUpdate("insert into t_demo values (?, ?, ?)",
					new Object[][] { { 1, "ann", 10 }, { 2, "bob", 20 }, { 3, "cid", 30 }, { 4, "dan", 40 } });
		});
	}

	// Clears the mock user so one test's login can't reach the next.
	@AfterEach
	void noUser() {
		Context.setCurrentUserDelegate(null);
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<>();
		// Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	// The office filter reads this user's office code.
	private static void login(String userCode, String officeCode) {
		UserSessionModel user = new UserSessionModel();
		user.setUserCode(userCode);
		user.setOfficeCode(officeCode);
		Context.setCurrentUserDelegate(new CurrentUserDelegate.MockCurrentUserDelegate(user));
	}

	@Test
	void nativeSqlDao() {
		manager.work((sql, dao) -> {
			// :ids with a list expands to an IN list. Ids 1 and 2 each gain 1, leaving amounts 11
			// and 21 for the reads below.
			assertEquals(2, sql.bulkUpdate("update t_demo set amount = amount + :add where id in (:ids)",
					map("add", 1, "ids", Arrays.asList(1, 2))));
			assertEquals(1, sql.bulkUpdate("update t_demo set name = ? where id = ?", "dee", 4));
			assertEquals(Arrays.asList(11, 21), sql.queryScalarList("select amount from t_demo where id < ? order by id", 3));
			assertEquals(2L, ((Number) sql.queryScalar("select count(*) from t_demo where amount > :min", map("min", 25))).longValue());
			// &name is another named-parameter form, and map rows come back with upper-case keys
			// such as ID.
			assertEquals(3, sql.querySQL("select id, name from t_demo where name = &name", map("name", "cid")).get(0).get("ID"));
			// Columns map onto DemoRow properties by name.
			DemoRow row = sql.querySQL(DemoRow.class, "select id, name, amount from t_demo where id = ?", 2).get(0);
			assertEquals("bob", row.getName());
			assertEquals(21, row.getAmount());
			// Page 2 of size 3 skips three rows, so its first row is id 4, while totalRows counts
			// all four.
			PageInfo page = new PageInfo(2, 3);
			assertEquals(4, sql.querySQL("select * from t_demo order by id", new Object[0], page).get(0).get("ID"));
			assertEquals(4, page.getTotalRows());
			// the condition is ANDed to the whole WHERE, so its OR cannot widen the count
			assertEquals(2, sql.queryRowCountBySql("select * from t_demo where id = 1 or id = 2 or id = 3", null,
					"amount > ?", new Object[] { 15 }, false));
			// a question mark inside a literal is text, not a placeholder
			assertEquals(Arrays.asList(3, 4), sql.queryScalarList("select id from t_demo where name <> 'who?' and id > ? order by id", 2));
			// a byte array is one binary value
			sql.executeDDL("create table if not exists t_bin (id int primary key, data varbinary(8))");
			sql.executeDDL("delete from t_bin");
			assertEquals(1, sql.bulkUpdate("insert into t_bin values (?, ?)", 1, new byte[] { 1, 2, 3 }));
			assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) sql.queryScalar("select data from t_bin where id = ?", 1));
			// The same array as a parameter matches the stored value.
			assertEquals(1, ((Number) sql.queryScalar("select id from t_bin where data = ?", new byte[] { 1, 2, 3 })).intValue());
			return null;
		});
	}

	@Test
	void namedQueries() {
		login("clerk", null);
		// totalRows is written back into this PageInfo.
		PageInfo page = new PageInfo(1, 2);
		List<Map<String, Object>> rows = manager.work((sql, dao) -> sql.query("DemoQuery", map("minAmount", 20), page));
		assertEquals(Arrays.asList(2, 3), Arrays.asList(rows.get(0).get("ID"), rows.get(1).get("ID")));
		assertEquals(2, page.getTotalRows());
		login("boss", null);
		PageInfo all = new PageInfo(1, 10);
		// Adding the name pattern leaves one row.
		assertEquals(1, manager.work((sql, dao) -> sql.query("DemoQuery", map("minAmount", 20, "name", "d%"), all)).size());
		assertEquals(1, all.getTotalRows());
		// A condition object replaces the parameter map and gives two rows.
		DemoListQueryCondition condition = new DemoListQueryCondition();
		condition.setMinId(2);
		assertEquals(2, manager.work((sql, dao) -> sql.query(condition, DemoRow.class)).size());
	}

	@Test
	void entityDao() {
		manager.work((sql, dao) -> {
			dao.save(new DemoOrder(1L, "A", "pen", 5));
			dao.save(new DemoOrder(2L, "A", "ink", 7));
			dao.save(new DemoOrder(3L, "B", "cap", 9));
			DemoOrder first = dao.get(DemoOrder.class, 2L);
			// A second copy of row 2 is wrapped in the native session context, and each copy then
			// changes a different field.
			DemoOrder second = dao.getNativeSessionContext().wrap(dao.get(DemoOrder.class, 2L));
			first.setAmount(8);
			dao.save(first);
			second.setTitle("ink2");
			dao.save(second);
			// The row keeps both changes: saving the second copy did not put amount 7 back.
			DemoOrder saved = dao.get(DemoOrder.class, 2L);
			assertEquals("ink2", saved.getTitle());
			assertEquals(8, saved.getAmount());
			DemoOrder example = new DemoOrder();
			example.setOfficeCode("A");
			PageInfo page = new PageInfo(1, 1);
			// Office A has id 1 (amount 5) and id 2 (now 8). By amount desc on pages of one, page
			// 1 is id 2 and the total is 2.
			List<DemoOrder> found = dao.findByExample(example, "amount desc", page);
			assertEquals(2L, found.get(0).getId());
			assertEquals(2, page.getTotalRows());
			// Only amounts 8 and 9 exceed 6.
			assertEquals(2, dao.findBySqlCondition(DemoOrder.class, "amount > ?", new Object[] { 6 }, "id").size());
			dao.delete(saved);
			assertNull(dao.get(DemoOrder.class, 2L));
			return null;
		});
	}

	@Test
	void officeCodeFiltering() {
		login("clerk", "A");
		manager.work((sql, dao) -> {
			// The offices are A, B and A, so a user of office A sees only ids 1 and 3.
			sql.batchUpdate("insert into t_office_order values (?, ?, ?, ?)",
					new Object[][] { { 1, "A", "pen", 5 }, { 2, "B", "pen", 7 }, { 3, "A", "cap", 9 } });
			// Unfiltered, the OR matches all three rows. The office filter is ANDed to the whole
			// WHERE, so id 2 drops out.
			assertEquals(Arrays.asList(1L, 3L), sql.queryScalarList(
					"select id from t_office_order where title = 'pen' or amount > 6 order by id"));
			// The ON clause matches all three orders (d.id + 8 is 9 for id 3), and the filter
			// still keeps office A only.
			assertEquals(Arrays.asList(1L, 3L), sql.queryScalarList("select o.id from t_demo d join t_office_order o "
					+ "on o.title = 'pen' or o.amount = d.id + 8 where d.id = 1 order by o.id"));
			// An empty example and an empty condition list are filtered too, giving the two office
			// A rows.
			assertEquals(2, dao.findByExample(new DemoOrder()).size());
			assertEquals(2, dao.findByCondition(DemoOrder.class, "id", null, new ArrayList<>()).size());
			// each nesting level keeps its own tables, so the outer query is filtered too
			assertEquals(Arrays.asList(1L, 3L), sql.queryScalarList("select id from t_office_order o where o.amount >= "
					+ "(select min(p.amount) from t_office_order p where p.id in (select q.id from t_office_order q)) order by id"));
			// SQL the filter can't be added to fails on a filtered table and runs on any other
			assertThrows(QueryException.class, () -> sql.queryScalarList("select id from t_office_order where title is distinct from 'cap'"));
			assertEquals(Arrays.asList(2, 3, 4), sql.queryScalarList("select id from t_demo where name is distinct from 'ann' order by id"));
			// The transaction office code takes precedence over the user's office, leaving only
			// office B's id 2.
			OfficeCodeInjectionInterceptor.setTransactionOfficeCode("B");
			assertEquals(Arrays.asList(2L), sql.queryScalarList("select id from t_office_order"));
			return null;
		});
	}

	@Test
	void transactions() {
		// work rolls back when the lambda throws, so id 5 is never stored.
		assertThrows(IllegalStateException.class, () -> manager.work((sql, dao) -> {
			sql.bulkUpdate("insert into t_demo values (?, ?, ?)", 5, "eve", 50);
			throw new IllegalStateException("rolled back");
		}));
		TransactionTemplateSupport template = new TransactionTemplateSupport(transactionManager);
		// A template on the injected manager rolls back id 6 the same way. A normal return commits
		// id 7 and yields the update count 1.
		assertThrows(IllegalStateException.class, () -> template.execute(status -> {
			sqlDao.bulkUpdate("insert into t_demo values (?, ?, ?)", 6, "fay", 60);
			throw new IllegalStateException("rolled back");
		}));
		assertEquals(1, (int) template.execute(status -> sqlDao.bulkUpdate("insert into t_demo values (?, ?, ?)", 7, "gus", 70)));
		// the README's form takes the context's transaction manager; rollback-only on the status rolls back
		new TransactionTemplateSupport().execute(status -> {
			sqlDao.bulkUpdate("insert into t_demo values (?, ?, ?)", 8, "hal", 80);
			status.setRollbackOnly();
			return null;
		});
		// Of the four inserts, only id 7 survives.
		assertEquals(Arrays.asList(1, 2, 3, 4, 7), manager.work((sql, dao) -> sql.queryScalarList("select id from t_demo order by id")));
	}

	@Test
	void basicDataSourceSupportServesConnections() throws Exception {
		// The class of the data source bean comes from the spring.datasource.type property.
		assertTrue(dataSource instanceof BasicDataSourceSupport);
		try (Connection connection = dataSource.getConnection()) {
			assertTrue(connection.isValid(1));
		}
	}
}
