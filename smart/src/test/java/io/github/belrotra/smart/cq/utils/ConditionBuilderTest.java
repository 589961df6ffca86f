/*
 * Checks how ConditionBuilder turns a property name, an operator keyword and a value into a SQL
 * fragment with positional parameters. It also checks how CommonQueryUtils.build splits query
 * fields into named parameters and conditions. The cond helper builds one AND condition under a
 * PostgreSQL dialect and returns the SQL followed by the parameter list, so each expected string
 * shows both.
 */
package io.github.belrotra.smart.cq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.context.CurrentUserDelegate;
import io.github.belrotra.smart.data.dialect.SimpleDialect;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.utils.DateUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConditionBuilderTest {

	private static String cond(String field, String operator, Object value) {
		ConditionBuilder builder = new ConditionBuilder(new SimpleDialect("postgresql")).operationCommaFields(field, operator,
				ConditionBuilder.AND, value);
		return builder.sql() + " " + Arrays.asList(builder.getParameter());
	}

	private static QueryField field(String name, String operator, Object value, String stringValue, String type) {
		QueryField qf = new QueryField();
		qf.setFieldName(name);
		qf.setOperator(operator);
		qf.setFieldValue(value);
		qf.setFieldStringValue(stringValue);
		qf.setFieldType(type);
		return qf;
	}

	@Test
	void operatorsBecomeSqlOnColumnNames() throws Exception {
		// Camel-case names map to snake-case columns: userName becomes user_name.
		assertEquals("(user_name = ?) [a]", cond("userName", "eq", "a"));
		assertEquals("(age >= ?) [1]", cond("age", "ge", 1));
		assertEquals("(age < ?) [1]", cond("age", "lt", 1));
		// A comma-separated string and a List both expand to one placeholder per element.
		assertEquals("(dept_code in(?,?)) [a, b]", cond("deptCode", "in", "a,b"));
		assertEquals("(dept_code not in(?,?)) [a, b]", cond("deptCode", "notIn", Arrays.asList("a", "b")));
		assertEquals("(name like ?) [a%]", cond("name", "likeStart", "a"));
		assertEquals("(name like ?) [%a%]", cond("name", "likeAnywhere", "a"));
		// Case-insensitive operators lower both the column and the value: "AB" with ilikeEnd
		// becomes %ab, and ilike keeps wildcards already present instead of adding more.
		assertEquals("(lower(name)like(?)) [%ab]", cond("name", "ilikeEnd", "AB"));
		assertEquals("(lower(name)=(?)) [ab]", cond("name", "ieq", "Ab"));
		assertEquals("(lower(name)like(?)) [%ab%]", cond("name", "ilike", "%Ab%"));
		// isNull ignores the value and binds no parameter.
		assertEquals("((dept_code is null)) []", cond("deptCode", "isNull", "x"));
		assertEquals("((status <> ? or status is null)) [L]", cond("status", "neOrIsNull", "L"));
		assertEquals("((age <> ?)) [3]", cond("age", "<>", 3));
		// Comma-separated fields are joined with OR, and each gets its own copy of the parameter.
		assertEquals("((name like ?) OR (title like ?)) [%x%, %x%]", cond("name,title", "likeAll", "x"));
		// The joiner passed to operationCommaFields links the new condition to the one before it,
		// here OR after the ge condition.
		assertEquals("(age >= ?) OR (name = ?)", new ConditionBuilder(new SimpleDialect("postgresql")).ge("age", 1)
				.operationCommaFields("name", "eq", ConditionBuilder.OR, "a").sql());
		// Zero repeats give an empty string.
		assertEquals("", CommonQueryUtils.repeat("?", ',', 0));
		// a dateEnd at midnight takes the whole day, any other time is the bound itself
		assertEquals("(birthday < ?) [" + DateUtils.parse("2024-01-06 00:00:00") + "]",
				cond("birthday", "dateEnd", DateUtils.parse("2024-01-05 00:00:00")));
		assertEquals("(birthday < ?) [" + DateUtils.parse("2024-01-05 10:00:00") + "]",
				cond("birthday", "dateEnd", DateUtils.parse("2024-01-05 10:00:00")));
	}

	@Test
	void queryFieldsFillNamedParametersOrConditions() throws Exception {
		UserSessionModel user = new UserSessionModel();
		user.setOfficeCode("OF1");
		// The mock delegate supplies the current user whose office code fills session-type fields;
		// it is cleared in finally so that later tests see no user.
		Context.setCurrentUserDelegate(new CurrentUserDelegate.MockCurrentUserDelegate(user));
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("officeCode", null);
			params.put("day", null);
			// Fields named in params are written into that map instead of becoming conditions:
			// officeCode comes from the session user, and day is parsed from its string. The
			// others become conditions: age binds 7, the boolean text TRUE binds true, $SQL$
			// inserts its own SQL with its list of values, and the empty-string field adds
			// nothing.
			ConditionBuilder builder = CommonQueryUtils.build(new SimpleDialect("h2"), null, params, Arrays.asList(
					field("officeCode", null, null, "officeCode", "session"),
					field("day", "=", null, "2024-01-05", "date"),
					field("age", "gt", 7, null, null),
					field("flag", "=", null, "TRUE", "boolean"),
					field("$SQL$", null, Arrays.asList(1, 2), "a between ? and ?", null),
					field("empty", "=", "", null, null)));
			assertEquals("OF1", params.get("officeCode"));
			assertEquals(DateUtils.parse("2024-01-05 00:00:00"), params.get("day"));
			assertEquals("(age > ?) AND ((flag = ?)) AND (a between ? and ?) [7, true, 1, 2]",
					builder.sql() + " " + Arrays.asList(builder.getParameter()));
		} finally {
			Context.setCurrentUserDelegate(null);
		}
	}
}
