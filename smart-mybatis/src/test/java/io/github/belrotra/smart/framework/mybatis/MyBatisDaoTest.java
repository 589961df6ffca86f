/*
 * Runs the same DAO tests against H2 in several database modes. The abstract MyBatisDaoTest holds
 * the shared CRUD, SQL and conversion tests, and its Oracle and SQL Server subclasses each start
 * their own in-memory database with their own database id. The PostgreSQL class runs only paths
 * without paging, some of them on a fresh thread, and the last class uses an id that has no
 * provider. Each test queries by status values or ids that no other test inserts, so its counts do
 * not depend on test order.
 */
package io.github.belrotra.smart.framework.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.belrotra.smart.framework.core.exception.ApplicationException;
import io.github.belrotra.smart.framework.mybatis.DaoTestApplication.DemoItemModel;
import io.github.belrotra.smart.framework.mybatis.DaoTestApplication.DemoItemNumberModel;
import io.github.belrotra.smart.framework.mybatis.DaoTestApplication.DemoTagModel;
import io.github.belrotra.smart.framework.mybatis.DaoTestApplication.DemoUserModel;
import io.github.belrotra.smart.framework.mybatis.dao.MyBatisDao;
import io.github.belrotra.smart.framework.mybatis.dao.provider.impl.OracleMyBatisProviderImpl;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.persistence.OptimisticLockException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The DAO's CRUD round through the SQL provider each database id selects, on H2 in that database's
 * mode. The MySQL and PostgreSQL providers' SQL (binary(), "offset .. limit ..") needs the real servers.
 */
abstract class MyBatisDaoTest {

	@Autowired
	MyBatisDao dao;

	static DemoUserModel user(String name, String status) {
		DemoUserModel m = new DemoUserModel();
		m.setUserName(name);
		m.setStatus(status);
		return m;
	}

	/**
	 * Wraps one FilterCondition; note that the constructor takes the value before the operator.
	 */
	static List<FilterCondition> where(String field, String operator, Object value) {
		return Collections.singletonList(new FilterCondition(field, value, operator));
	}

	@Test
	void crudThroughTheDatabasesProvider() {
		// alice and dave give two rows with status A for the paging check below, and the insert is
		// expected to fill the id, creator, createTime and a version of 0.
		DemoUserModel alice = dao.add(user("alice", "A"));
		dao.add(user("bob", "B"));
		dao.add(user("dave", "A"));
		assertNotNull(alice.getUserId());
		assertEquals("tester", alice.getCreator());
		assertNotNull(alice.getCreateTime());
		assertEquals(0L, alice.getRecVer().longValue());
		DemoTagModel tag = new DemoTagModel();
		tag.setTagName("red");
		// 36 characters is the length of a UUID written with hyphens.
		assertEquals(36, dao.add(tag).getTagId().length());
		DemoItemModel item = new DemoItemModel();
		item.setItemName("pen");
		assertNotNull(dao.add(item).getItemId());

		// Page 2 of size 1: ordered by userName desc, the A rows are dave then alice, so the page
		// holds alice, with 2 rows over 2 pages.
		PageInfo page = new PageInfo(2, 1);
		List<DemoUserModel> found = dao.findByCondition(DemoUserModel.class, "userName desc", page, where("status", "=", "A"));
		assertEquals("alice", found.get(0).getUserName());
		assertEquals(2, page.getTotalRows());
		assertEquals(2, page.getTotalPages());

		DemoUserModel change = new DemoUserModel();
		change.setUserId(alice.getUserId());
		change.setUserName("alice2");
		// The change carries the version read earlier, and a successful update raises the stored
		// version from 0 to 1.
		change.setRecVer(0L);
		assertEquals(1, dao.doUpdate(change));
		assertEquals(1L, dao.get(DemoUserModel.class, alice.getUserId()).getRecVer().longValue());
		// The second update is expected to find the row at a newer version than the one this
		// change was made from.
		assertThrows(OptimisticLockException.class, () -> dao.doUpdate(change));

		// Deleting by key reports 1 row, after which get returns null instead of throwing.
		assertEquals(1, dao.deleteByPk(DemoUserModel.class, alice.getUserId()));
		assertNull(dao.get(DemoUserModel.class, alice.getUserId()));
	}

	@Test
	void sqlKeepsQuotedColonsAndInTakesAnyValue() {
		dao.add(user("erin", "C"));
		Map<String, Object> cond = Collections.<String, Object> singletonMap("status", "C");
		// The quoted '12:30' and 'a : b' must stay text, and only :status may be bound as a named
		// parameter.
		String sql = "select user_name, '12:30' as at_time, 'a : b' as note from demo_user where status = :status";
		// Column aliases come back camel-cased, so at_time is read as atTime.
		assertEquals("12:30", dao.queryBySql(sql, cond, null, null, null).get(0).get("atTime"));
		assertEquals(1, dao.queryCountBySql(sql, cond, null));

		// An "in" filter accepts a single value as a one-item list, and a null value matches no
		// row; deleting an empty key list deletes nothing and returns 0.
		assertEquals(1, dao.findByCondition(DemoUserModel.class, null, null, where("status", "in", "C")).size());
		assertEquals(0, dao.findByCondition(DemoUserModel.class, null, null, where("status", "in", null)).size());
		assertEquals(0, dao.deleteByPks(DemoUserModel.class, Collections.<Long> emptyList()));
	}

	@Test
	void unconvertibleValueFailsTheQuery() {
		DemoItemModel item = new DemoItemModel();
		item.setItemName("cup");
		dao.add(item);
		// DemoItemNumberModel reads the same table with item_name as an Integer, so the text "cup"
		// cannot be converted and the query must fail.
		assertThrows(ApplicationException.class, () -> dao.findByCondition(DemoItemNumberModel.class, null, null, null));
	}
}

/**
 * H2 in Oracle mode with the oracle id, which runs the shared tests plus two that need the Oracle
 * provider.
 */
@SpringBootTest(classes = DaoTestApplication.class, properties = {
		"spring.datasource.url=jdbc:h2:mem:dao-oracle;MODE=Oracle", "test.database-id=oracle" })
class OracleMyBatisDaoTest extends MyBatisDaoTest {

	/** Oracle takes no empty "in" list. */
	@Test
	void emptyInListIsValidOracleSql() {
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("tableName", "demo_user");
		para.put("filterCond", where("status", "in", Collections.emptyList()));
		// An empty list becomes in (null), which keeps the SQL valid and matches no row, because a
		// comparison with null is never true; the provider is called directly, without a database.
		assertEquals("DELETE FROM demo_user\nWHERE (1=1 and status  in (null))", new OracleMyBatisProviderImpl().deleteByMap(para));
	}

	@Test
	void dataAuthorizationWidensArrayParameter() {
		dao.add(user("u1", "Z1"));
		dao.add(user("u2", "Z2"));
		dao.add(user("u3", "Z3"));
		// The field is static and volatile, so the filter bean sees the value set here when the
		// DAO calls it.
		DaoTestApplication.allowedStatuses = new Object[] { "Z1", "Z2" };
		try {
			PageInfo page = new PageInfo(1, 10);
			// likeStart "Z" matches all three rows and the rule keeps Z1 and Z2, so the page, its
			// total and the separate count must all show 2; this proves the rule applies to each
			// of the three queries.
			List<DemoUserModel> rows = dao.findByCondition(DemoUserModel.class, "userName", page, where("status", "likeStart", "Z"));
			assertEquals(2, rows.size());
			assertEquals(2, page.getTotalRows());
			assertEquals(2, dao.getRowCountByCondition(DemoUserModel.class, where("status", "likeStart", "Z")));
		} finally {
			// Reset in finally so that the rule does not reach tests run after this one.
			DaoTestApplication.allowedStatuses = null;
		}
	}
}

/**
 * SQL Server mode with the sqlserver id, which runs only the inherited tests.
 */
@SpringBootTest(classes = DaoTestApplication.class, properties = {
		"spring.datasource.url=jdbc:h2:mem:dao-mssql;MODE=MSSQLServer", "test.database-id=sqlserver" })
class MsSqlMyBatisDaoTest extends MyBatisDaoTest {
}

/**
 * MyBatis's SqlBuilder keeps the SQL being built per thread, so every provider method must start
 * it: a web request may be the first SQL of its thread. Only paths without paging are run here,
 * as H2 cannot run PostgreSQL's paging.
 */
@SpringBootTest(classes = DaoTestApplication.class, properties = {
		"spring.datasource.url=jdbc:h2:mem:dao-pg;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE", "test.database-id=postgresql" })
class PostgreSQLMyBatisDaoTest {

	@Autowired
	MyBatisDao dao;

	// FutureTask.get waits for the thread and rethrows its failure wrapped in an
	// ExecutionException, so any error there fails the test.
	static <T> T onFreshThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task.get();
	}

	static DemoItemModel item(String name) {
		DemoItemModel item = new DemoItemModel();
		item.setItemName(name);
		return item;
	}

	@Test
	void sequenceAndBatchUpdateRunAsTheFirstSqlOfAThread() throws Exception {
		// The first insert runs on the test thread; the second is the first SQL of a new thread,
		// which is the case the class comment describes.
		assertNotNull(dao.add(item("pen")).getItemId());
		Long id = onFreshThread(() -> dao.add(item("ink"))).getItemId();
		assertNotNull(id);
		// The batch update sets itemName on the one row with that id and must report 1 changed
		// row.
		assertEquals(1, onFreshThread(() -> dao.batchUpdate(DemoItemModel.class,
				Collections.<String, Object> singletonMap("itemName", "red ink"), MyBatisDaoTest.where("itemId", "=", id))).intValue());
	}

	@Test
	void sqlKeepsCastsAndInTakesAScalar() {
		Long id = dao.add(item("cap")).getItemId();
		Map<String, Object> cond = Collections.<String, Object> singletonMap("id", id);
		// The PostgreSQL cast ::varchar must pass through untouched instead of being read as a
		// parameter named varchar, while :id is bound.
		String sql = "select item_id::varchar as id_text, '12:30' as at_time from demo_item where item_id = :id";
		assertEquals(id.toString(), dao.queryBySql(sql, cond, null, null, null).get(0).get("idText"));
		assertEquals(1, dao.queryCountBySql(sql, cond, null));
		// Here "in" is given a scalar id instead of a list.
		assertEquals(1, dao.findByCondition(DemoItemModel.class, null, null, MyBatisDaoTest.where("itemId", "in", id)).size());
	}
}

/** A database with no SQL provider: an id it cannot generate fails the insert instead of skipping it. */
@SpringBootTest(classes = DaoTestApplication.class, properties = {
		"spring.datasource.url=jdbc:h2:mem:dao-other", "test.database-id=h2" })
class OtherDatabaseMyBatisDaoTest {

	@Autowired
	MyBatisDao dao;

	@Test
	void sequenceIdOnAnotherDatabaseFails() {
		// DemoItemModel needs a sequence, and the h2 database id has no provider to generate one,
		// so add must throw instead of inserting without an id.
		assertThrows(ApplicationException.class, () -> dao.add(PostgreSQLMyBatisDaoTest.item("pen")));
	}
}
