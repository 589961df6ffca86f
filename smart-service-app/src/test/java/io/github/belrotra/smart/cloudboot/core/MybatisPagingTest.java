/*
 * Checks paging of the MyBatis DAO on an H2 database in a context without a web server. One test
 * pages through the DAO with PageInfo and then runs the generated select itself with RowBounds,
 * all in one transaction; the other builds a bare MyBatis configuration with
 * MappedStatementInterceptor to show an ordinary mapper query still runs.
 */
package io.github.belrotra.smart.cloudboot.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.stmt.PersisterClassStatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.support.NativeSessionContext;
import io.github.belrotra.smart.data.support.TransactionTemplateSupport;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.mybatis.support.MappedStatementInterceptor;
import io.github.belrotra.smart.mybatis.utils.MappingUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.sql.DataSource;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Paging of the MyBatis DAO's statements by MappedStatementInterceptor, as the service wires it.
 */
@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
		"spring.main.allow-bean-definition-overriding=true", "spring.datasource.url=jdbc:h2:mem:paging" })
class MybatisPagingTest {

	@Resource(name = "myBatisDao")
	private UniversalDao dao;

	@Resource(name = "cloudsmart-data.nativeSqlDao")
	private NativeSqlDao sqlDao;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private DataSource dataSource;

	// Model with only an id, mapped to t_paging, so the generated select has a single column.
	@Table(name = "t_paging")
	public static class PagingItem extends BaseModel {
		private static final long serialVersionUID = 1L;
		private Long id;

		@Id
		@Column(name = "id")
		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
			addValidField("id");
		}
	}

	// Annotation mapper unrelated to the DAO, used only by the bare configuration.
	public interface PlainMapper {
		@Select("select 1")
		int one();
	}

	// Casts each item to PagingItem, so a list of another type fails here.
	private static List<Long> ids(List<?> items) {
		return items.stream().map(item -> ((PagingItem) item).getId()).collect(Collectors.toList());
	}

	@Test
	void pagesByPageInfoAndByRowBoundsInOneSession() {
		// Runs the whole test in one transaction, so the table, the five rows and each query share
		// it.
		new TransactionTemplateSupport(transactionManager).execute(status -> {
			sqlDao.executeDDL("create table t_paging (id bigint primary key)");
			sqlDao.batchUpdate("insert into t_paging values (?)", new Object[][] { { 1 }, { 2 }, { 3 }, { 4 }, { 5 } });
			// PageInfo(1, 2) is page one of size two, ids 1 and 2; page two gives 3 and 4, ordered
			// by id.
			assertEquals(Arrays.asList(1L, 2L), ids(dao.getAll(PagingItem.class, "id", new PageInfo(1, 2))));
			assertEquals(Arrays.asList(3L, 4L), ids(dao.getAll(PagingItem.class, "id", new PageInfo(2, 2))));

			NativeSessionContext<SqlSessionFactory, SqlSession> context = dao.getNativeSessionContext();
			// Builds by hand the select context for PagingItem, ordered by id, to call its mapped
			// statement directly.
			PersisterClassStatementContext sc = new PersisterClassStatementContext(Holders.getPersisterClass(PagingItem.class));
			sc.setNativeSessionContext(context);
			sc.setStatementType(StatementType.SELECT);
			sc.setOrderBy("id");
			String id = MappingUtils.getSelectMapId(PagingItem.class);
			// RowBounds(2, 2) skips two rows and takes two, giving 3 and 4 as page two did.
			assertEquals(Arrays.asList(3L, 4L), ids(context.getCurrentNativeSession().selectList(id, sc, new RowBounds(2, 2))));
			// a PageInfo that cannot page leaves the paging to the row bounds
			sc.setPageInfo(new PageInfo());
			// Offset 4 with limit 2 over five rows leaves only id 5.
			assertEquals(Arrays.asList(5L), ids(context.getCurrentNativeSession().selectList(id, sc, new RowBounds(4, 2))));
			return null;
		});
	}

	@Test
	void aPluginWithoutInterceptorsPassesOtherQueriesOn() {
		// A configuration of its own on the same data source, with the interceptor but none of the
		// DAO's statements.
		Configuration configuration = new Configuration(new Environment("plain", new JdbcTransactionFactory(), dataSource));
		configuration.addInterceptor(new MappedStatementInterceptor());
		configuration.addMapper(PlainMapper.class);
		try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession()) {
			// select 1 returns 1 unchanged through the interceptor.
			assertEquals(1, session.getMapper(PlainMapper.class).one());
		}
	}
}
