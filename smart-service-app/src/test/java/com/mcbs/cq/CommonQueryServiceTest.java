/*
 * Runs the common query REST service on a random port and calls it through a CommonQueryRest
 * client proxy, and through raw JSON posts where the wire text or a request header matters. The
 * tests cover queries by SQL text, named query, condition class, model, bean method and data
 * provider, select code lookups from each source, update checks of codes, and forwarding of
 * URL-prefixed types to a peer, which here is this same server.
 */
package com.mcbs.cq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.belrotra.smart.cloudboot.core.BaseApplication;
import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.rest.CommonQueryRest;
import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.cq.selectcode.support.PatternMatcherRestRemoteSelectCodeProvider;
import io.github.belrotra.smart.cq.support.RestServicePatternMatcherConfig;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.web.client.HttpClientInvokerFactoryBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * The database select code provider accepts a code type when the count query finds it in
 * t_cq_dict, and builds its lookups from the cqDictCode bean.
 */
@SpringBootTest(classes = BaseApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.schema=classpath:io/github/belrotra/smart/cq/bas_apply_code.sql,classpath:com/mcbs/cq/cq-test.sql",
		"cloudsmart-cq.databaseSelectCodeProvider.codeTypeCheckQuery=select count(*) from t_cq_dict where code_type = ?",
		"cloudsmart-cq.databaseSelectCodeProvider.codeDataBeanName=cqDictCode" })
class CommonQueryServiceTest {

	@LocalServerPort
	private int port;

	@Autowired
	@Qualifier("cloudsmart-web-client.restTemplate")
	private RestTemplate restTemplate;

	private CommonQueryRest rest;

	public static class CqUser {
		private String userCode;
		private Integer age;

		public String getUserCode() {
			return userCode;
		}

		public void setUserCode(String userCode) {
			this.userCode = userCode;
		}

		public Integer getAge() {
			return age;
		}

		public void setAge(Integer age) {
			this.age = age;
		}
	}

	// The port is only known once the server has started, so the proxy's base URL is set here
	// before each test.
	@BeforeEach
	void client() throws Exception {
		HttpClientInvokerFactoryBean factory = new HttpClientInvokerFactoryBean();
		factory.setRestInterface(CommonQueryRest.class);
		factory.setBaseUrl("http://localhost:" + port);
		factory.setRestTemplate(restTemplate);
		rest = (CommonQueryRest) factory.getObject();
	}

	/** fields as name, operator, value triples */
	private static QueryInfo info(String type, String orderBy, PageInfo page, Object... fields) {
		QueryInfo info = new QueryInfo();
		info.setQueryType(type);
		info.setOrderBy(orderBy);
		info.setPageInfo(page);
		info.setQueryFields(new ArrayList<>());
		// The varargs are read three at a time, so a count that is not a multiple of three throws
		// ArrayIndexOutOfBoundsException, and none gives an empty field list.
		for (int i = 0; i < fields.length; i += 3) {
			QueryField qf = new QueryField();
			qf.setFieldName((String) fields[i]);
			qf.setOperator((String) fields[i + 1]);
			qf.setFieldValue(fields[i + 2]);
			info.getQueryFields().add(qf);
		}
		return info;
	}

	// Rows must be maps, so this suits only untyped results. SQL text gives upper-case keys such
	// as USER_CODE, while model queries give property names such as deptCode.
	private static List<Object> column(QueryResultData data, String key) {
		return data.getDataList().stream().map(row -> ((Map<?, ?>) row).get(key)).collect(Collectors.toList());
	}

	private String post(String method, String json, String officeCode) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The user header carries Base64 of a JSON object holding the office code, and null sends
		// no header.
		if (officeCode != null) {
			headers.set("x-client-request-user", Base64.getEncoder().encodeToString(("{\"officeCode\":\"" + officeCode + "\"}").getBytes()));
		}
		return new TestRestTemplate().postForObject("http://localhost:" + port + "/rest/commonQueryRest/" + method,
				new HttpEntity<>(json, headers), String.class);
	}

	@Test
	void queriesBySqlNameConditionModelBeanAndProvider() {
		// Rows aged 30 or more, sorted by user_code descending, page 1 of size 2: u5 and u4 of
		// four matching rows.
		QueryInfo sql = info("select user_code, gender from t_cq_user", "user_code desc", new PageInfo(1, 2), "age", "ge", 30);
		// GENDER values are translated with the gender code type, and the labels come back in
		// getSelectCodeValues under that type.
		sql.setFieldCodeTypes(Collections.singletonMap("GENDER", "gender"));
		QueryResultData data = rest.query(sql);
		assertEquals(Arrays.asList("u5", "u4"), column(data, "USER_CODE"));
		assertEquals(4, data.getPageInfo().getTotalRows());
		// isNull with true keeps rows whose dept code is null, which is only u4.
		assertEquals(Arrays.asList("u4"), column(rest.query(info("select user_code from t_cq_user", null, null, "deptCode", "isNull", true)), "USER_CODE"));
		// The label map holds F alone, although the gender code also has M.
		assertEquals(Collections.singletonMap("F", "Female"), data.getSelectCodeValues().get("gender"));
		// minAge 40 fills the named query's condition, giving u4 then u3 by age descending.
		assertEquals(Arrays.asList("u4", "u3"), column(rest.query(info("CqUserQuery", "age desc", null, "minAge", "=", 40)), "USER_CODE"));
		// Naming the condition class runs the query too, and the extra gender field narrows it to
		// u3.
		assertEquals(Arrays.asList("u3"), column(rest.query(info("CqUserQueryCondition", null, null, "minAge", "=", 40, "gender", "=", "M")), "USER_CODE"));
		// A model class filters its table by property: likeAnywhere e matches both names, and
		// descending order gives D1 then D2.
		assertEquals(Arrays.asList("D1", "D2"), column(rest.query(info("CqDeptModel", "deptName desc", null, "deptName", "likeAnywhere", "e")), "deptCode"));
		// bean:name#method calls that method, and twice returns the first field's value two times.
		assertEquals(Arrays.asList(7, 7), rest.query(info("bean:cqTestBeans#twice", null, null, "n", "=", 7)).getDataList());
		// A bare bean name calls getData, which echoes the first field name and the orderBy.
		assertEquals(Arrays.asList("n id"), rest.query(info("cqTestBeans", "id", null, "n", "=", 7)).getDataList());
		// Quoted aliases keep the camel-case keys that map rows onto CqUser, and ilikeStart E
		// matches names starting with e or E.
		List<CqUser> users = rest.queryWithTyped(info("select user_code as \"userCode\", age as \"age\" from t_cq_user", null, null,
				"userName", "ilikeStart", "E"), CqUser.class).getDataList();
		assertEquals("u5", users.get(0).getUserCode());
		assertEquals(30, users.get(0).getAge());
		// Without conditions the query counts five rows, even though the page holds one.
		assertTrue(post("query", "{\"queryType\":\"CqUserQuery\",\"pageInfo\":{\"currentPage\":1,\"pageSize\":1}}", null).contains("\"totalRows\":5"));
	}

	@Test
	void selectCodesFromBeansStaticCodesConstantsAndTheDatabase() {
		assertEquals("deptCode", rest.getSelectCodeOpt("dept").get("keyFieldName"));
		assertEquals("CODE_LABEL", rest.getSelectCodeOpts(Arrays.asList("gender", "size")).get("size").get("labelFieldName"));
		assertEquals(Arrays.asList("D1", "D2"), column(rest.querySelectCodeData(info("dept", null, null, "deptCode", "<>", "D3")), "deptCode"));
		// Sources: a static list, a constants class and two t_cq_dict codes read by the database
		// provider.
		List<SelectCodeData> datas = rest.querySelectCodeDatas(Arrays.asList(info("gender", null, null), info("userStatus", null, null),
				info("size", null, null), info("color", null, null)));
		// M precedes F because F has order 2. userStatus shows A before L by order and hides D.
		// The dict codes sort by code_key.
		assertEquals(Arrays.asList(Arrays.asList("M", "F"), Arrays.asList("A", "L"), Arrays.asList("L", "S"), Arrays.asList("G", "R")),
				datas.stream().map(d -> column(d, d.getKeyFieldName())).collect(Collectors.toList()));
		Map<String, String> keys = new HashMap<>();
		// Several keys of one code type go as one comma-separated string.
		keys.put("dept", "D1,D3");
		keys.put("userStatus", "L");
		keys.put("color", "R");
		Map<String, Map<Object, String>> labels = rest.getSelectCodeValuesByKeys(keys);
		assertEquals("Support", labels.get("dept").get("D3"));
		assertEquals("Left", labels.get("userStatus").get("L"));
		assertEquals("Red", labels.get("color").get("R"));
		assertEquals(Collections.singletonMap("G", "Green"), rest.getSelectCodeValueByKey("color", "G"));
		assertEquals(Arrays.asList("L"), rest.getSelectCodeKeysByValue("size", "Large"));
		SelectCode typed = new SelectCode();
		typed.setKeyFieldType("date");
		assertEquals("date", typed.queryInfo().getSelectCode().getKeyFieldType());
	}

	@Test
	void updateChecksReportChangedCodesAndTheirData() {
		// Each entry names the bean provider as updater. gender and userStatus carry a far-future
		// lastUpdate, so only dept can be reported.
		String bean = "\"updater\":\"cloudsmart-cq.beanSelectCodeProvider\",";
		String infos = "[{" + bean + "\"codeType\":\"dept\",\"lastUpdate\":\"%s\"},{" + bean + "\"codeType\":\"gender\",\"lastUpdate\":\"2999-01-01 00:00:00\"},"
				+ "{" + bean + "\"codeType\":\"userStatus\",\"lastUpdate\":\"2999-01-01 00:00:00\"}]";
		// With an earlier lastUpdate dept is reported as changed, and with a later one no code
		// type is.
		assertTrue(post("checkCommonSelectCodeUpdate", String.format(infos, "2025-02-01 00:00:00"), "OF1")
				.contains("{\"updater\":\"cloudsmart-cq.beanSelectCodeProvider\",\"codeTypes\":[\"dept\"]}"));
		assertTrue(post("checkCommonSelectCodeUpdate", String.format(infos, "2025-06-01 00:00:00"), "OF1").contains("\"codeTypes\":[]"));
		// Only rows changed since lastUpdate come back, so Research is in and Sales is not.
		String updated = post("getCommonSelectCodeUpdatedData", "{" + bean + "\"codeType\":\"dept\",\"lastUpdate\":\"2025-02-01 00:00:00\"}", "OF1");
		assertTrue(updated.contains("Research") && !updated.contains("Sales"), updated);
		// The dict check lists code types with rows modified since lastUpdate: size is listed and
		// color is not.
		String dict = post("checkDictSelecCodeUpdate", "[{\"updater\":\"cloudsmart-cq.databaseSelectCodeProvider\",\"lastUpdate\":\"2025-01-01 00:00:00\"}]", null);
		assertTrue(dict.contains("\"updater\":\"cloudsmart-cq.databaseSelectCodeProvider\"") && dict.contains("\"size\":[")
				&& !dict.contains("\"color\""), dict);
	}

	@Test
	void remoteTypesAreAnsweredByThePeerService() {
		// A base URL before a query or code type sends it to the service at that URL.
		String peer = "http://localhost:" + port + "/";
		// minAge 40 matches u3 and u4. Sorted by age on pages of one, page 1 holds u3 and the
		// total stays 2.
		QueryResultData data = rest.query(info(peer + "CqUserQuery", "age", new PageInfo(1, 1), "minAge", "=", 40));
		assertEquals(Arrays.asList("u3"), column(data, "USER_CODE"));
		assertEquals(2, data.getPageInfo().getTotalRows());
		assertEquals("gender", rest.querySelectCodeData(info(peer + "gender", null, null)).getCodeType());
		// The result map is keyed by the full prefixed code type.
		assertEquals("Green", rest.getSelectCodeValuesByKeys(Collections.singletonMap(peer + "color", "R,G")).get(peer + "color").get("G"));
		QueryInfo local = info("select user_code, dept_code from t_cq_user", null, null, "userCode", "=", "u2");
		// A local query can translate a column with a remote code type.
		local.setFieldCodeTypes(Collections.singletonMap("DEPT_CODE", peer + "dept"));
		assertEquals(Collections.singletonMap("D2", "Research"), rest.query(local).getSelectCodeValues().get(peer + "dept"));
		// an exact code type entry wins over a matching pattern
		PatternMatcherRestRemoteSelectCodeProvider patterns = new PatternMatcherRestRemoteSelectCodeProvider().addRestServicePatternMatcherConfig(
				new RestServicePatternMatcherConfig().addPattern("exact", "remoteColor").addPattern("wild", "remote*,*Col*"));
		assertEquals("exact", patterns.getSelectCode("remoteColor").getService());
		// remoteSize has no exact entry, so it falls to the remote* pattern.
		assertEquals("wild", patterns.getSelectCode("remoteSize").getService());
	}
}
