/*
 * Runs CommonQueryManager.query against QueryTestApplication for each kind of query type: a model
 * class name, a mapped statement and SQL from the SqlProvider, with paging, sorting, filters and
 * code labels. It also reads code data through SelectCodeManager. The query and field helpers
 * build the request objects, and each test checks rows and totals against the contents of the test
 * database.
 */
package io.github.belrotra.smart.framework.service.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.framework.service.mybatis.QueryTestApplication.DemoUserModel;
import io.github.belrotra.smart.framework.service.mybatis.common.CommonQueryManager;
import io.github.belrotra.smart.framework.service.mybatis.common.SelectCodeManager;
import io.github.belrotra.smart.framework.service.support.QueryData;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = QueryTestApplication.class)
class CommonQueryManagerTest {

	@Autowired
	CommonQueryManager commonQueryManager;

	@Autowired
	SelectCodeManager selectCodeManager;

	/**
	 * orderBy and page may be null. With no fields, Arrays.asList gives an empty list.
	 */
	static QueryInfo query(String type, String orderBy, PageInfo page, QueryField... fields) {
		QueryInfo info = new QueryInfo();
		info.setQueryType(type);
		info.setOrderBy(orderBy);
		info.setPageInfo(page);
		info.setQueryFields(Arrays.asList(fields));
		return info;
	}

	static QueryField field(String name, String operator, Object value) {
		QueryField field = new QueryField();
		field.setFieldName(name);
		field.setOperator(operator);
		field.setFieldValue(value);
		return field;
	}

	@Test
	void queriesAModelWithPagingAndCodeLabels() {
		// Sorted by userName, page 1 of size 2 returns the first two of four users. fieldCodeTypes
		// ties property status to code type userStatus, and the result carries that type's
		// code-to-label map.
		QueryInfo info = query("DemoUserModel", "userName", new PageInfo(1, 2));
		info.setFieldCodeTypes(Collections.singletonMap("status", "userStatus"));
		QueryData data = commonQueryManager.query(info);
		assertEquals(Arrays.asList("alice", "bob"), data.getData().stream().map(u -> ((DemoUserModel) u).getUserName()).collect(Collectors.toList()));
		assertEquals(4, data.getPageInfo().getTotalRows());
		assertEquals("{A=Active, B=Blocked}", data.getSelectCodeValues().get("userStatus").toString());
	}

	@Test
	void queriesAMappedStatementAndAProvidedSql() {
		// Statement and SQL queries return maps rather than models. Sorting "userName desc" with
		// page size 1 gives dave first, out of 2 matching rows.
		QueryData byStatement = commonQueryManager.query(query("demoUserQuery", "userName desc", new PageInfo(1, 1),
				field("CDT_status", "=", "A"), field("userName", "<>", "erin")));
		assertEquals("dave", ((Map<?, ?>) byStatement.getData().get(0)).get("userName"));
		assertEquals(2, byStatement.getPageInfo().getTotalRows());

		// status "A" fills the SQL's :status placeholder and the likeAnywhere condition filters.
		// Page 2 of size 2 starts at the third of 3 rows, which is erin.
		QueryData bySql = commonQueryManager.query(query("demoUserSql", "userName", new PageInfo(2, 2),
				field("status", "=", "A"), field("userName", "likeAnywhere", "e")));
		assertEquals("erin", ((Map<?, ?>) bySql.getData().get(0)).get("userName"));
		assertEquals(3, bySql.getPageInfo().getTotalRows());
		// userId is no placeholder of its own (only the longer :userIdFrom is), so it filters
		QueryData byPrefix = commonQueryManager.query(query("demoUserFromSql", null, null,
				field("userIdFrom", "=", 2), field("userId", "=", 3)));
		assertEquals(Collections.singletonList("dave"), byPrefix.getData().stream().map(r -> ((Map<?, ?>) r).get("userName")).collect(Collectors.toList()));

		// This query type gives a failure code of -1 in the result instead of throwing.
		assertEquals(-1, commonQueryManager.query(query("demoUserList", null, null)).getCode());
	}

	@Test
	void selectCodeDataComesFromTheSelectCodeBeans() {
		// All three userStatus codes come from demo_status through the selectCode.userStatus bean.
		assertEquals(3, selectCodeManager.getSelectCodeDatas(Collections.singletonList("userStatus")).get("userStatus").getData().size());
	}
}
