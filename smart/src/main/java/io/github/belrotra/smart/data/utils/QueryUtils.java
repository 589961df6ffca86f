package io.github.belrotra.smart.data.utils;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.officecode.OfficeCodeInjectionInterceptor;
import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * SQL text and parameter helpers of the native SQL DAO and the query loader.
 */
public class QueryUtils {

	/**
	 * Leading word boundaries are checked by lastTopLevel, which needs a separator before the
	 * match.
	 */
	private static final Pattern ORDER_BY = Pattern.compile("order\\s+by\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern WHERE = Pattern.compile("where\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * ":name" outside quotes inside a "#{...}" template.
	 */
	private static final Pattern TEMPLATE = Pattern.compile("#\\{(('[^']*'|[^}'])*)\\}");
	/**
	 * Quoted text is matched first as group 1 and kept as written, so a ":name" inside quotes is
	 * never replaced; group 2 is a parameter name.
	 */
	private static final Pattern NAMED_IN_TEMPLATE = Pattern.compile("('[^']*')|:([A-Za-z_$][\\w$]*)");
	/**
	 * The trailing \b keeps a longer name that starts with the office code field name from
	 * matching.
	 */
	private static final Pattern OFFICE_CODE_PARAM = Pattern.compile("[:&]" + CommonFields.OFFICECODE + "\\b");

	/**
	 * Binds the parameters in order: a SQLType when given, else the JDBC type, 0 meaning that the
	 * type follows the value.
	 */
	public static void prepareParameter(List<Parameter> parameters, PreparedStatement ps) throws SQLException {
		if (parameters == null) {
			return;
		}
		// JDBC parameter indexes are 1-based and follow the list order, which must match the
		// placeholder order.
		int index = 1;
		for (Parameter param : parameters) {
			if (param.getSQLType() != null) {
				ps.setObject(index, param.getValue(), param.getSQLType());
			} else {
				// TYPE_UNKNOWN lets Spring pick the setter from the value's class, including for
				// nulls.
				int type = param.getJdbcType() == 0 ? SqlTypeValue.TYPE_UNKNOWN : param.getJdbcType();
				StatementCreatorUtils.setParameterValue(ps, index, type, param.getValue());
			}
			index++;
		}
	}

	/**
	 * Puts the condition before the query's ORDER BY: ANDed to its WHERE, which is parenthesised,
	 * or as a new WHERE. An empty condition leaves the query unchanged.
	 */
	public static StringBuilder addExtraConditions(StringBuilder sql, String condition) {
		if (StringUtils.isEmpty(condition)) {
			return sql;
		}
		int end = orderByIndex(sql);
		// Only text before the ORDER BY is searched, and WHERE clauses inside subqueries are
		// skipped.
		int where = lastTopLevel(sql.subSequence(0, end), WHERE);
		if (where < 0) {
			sql.insert(end, " WHERE (" + condition + ") ");
		} else {
			// The later position is inserted first so that where stays valid, and 5 is the length
			// of "where". Example: "select * from t where a=1 order by b" with "c=2" becomes
			// "select * from t where ( a=1 ) AND (c=2) order by b". The brackets stop an OR in the
			// old condition from binding to the new one.
			sql.insert(end, ") AND (" + condition + ") ").insert(where + 5, " (");
		}
		return sql;
	}

	/**
	 * Sets the ORDER BY of the query, replacing its own last one; an empty order leaves it as it is.
	 */
	public static StringBuilder addOrderBy(StringBuilder sql, String orderBy) {
		if (StringUtils.isEmpty(orderBy)) {
			return sql;
		}
		// Everything from the top-level ORDER BY onward is cut before the new one is appended.
		sql.setLength(orderByIndex(sql));
		sql.append(" ORDER BY ").append(orderBy);
		return sql;
	}

	private static int orderByIndex(CharSequence sql) {
		int idx = lastTopLevel(sql, ORDER_BY);
		return idx < 0 ? sql.length() : idx;
	}

	/**
	 * Last start of the keyword outside parentheses and quotes, or -1.
	 */
	private static int lastTopLevel(CharSequence sql, Pattern keyword) {
		// One matcher is reused; region and lookingAt test the keyword only at position i.
		Matcher m = keyword.matcher(sql);
		int depth = 0;
		int found = -1;
		boolean quote = false;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			// Each apostrophe toggles the quote state, so an escaped '' toggles twice and leaves
			// it unchanged.
			if (ch == '\'') {
				quote = !quote;
			} else if (!quote && ch == '(') {
				depth++;
			} else if (!quote && ch == ')') {
				depth--;
			} else if (!quote && depth == 0 && (i == 0 || isSQLSeparator(sql.charAt(i - 1)))
					&& m.region(i, sql.length()).lookingAt()) {
				found = i;
			}
		}
		return found;
	}

	/**
	 * Counts the rows of the query as a derived table.
	 */
	public static StringBuilder getSimplePageCountSQL(Dialect dialect, String query) {
		// 40 covers the 34 added characters. The derived table is given the alias tmp_count_.
		return new StringBuilder(query.length() + 40).append("select count(*) from (").append(query)
				.append(") tmp_count_");
	}

	/**
	 * Characters that end a parameter name: all but letters, digits, '_' and '$'.
	 */
	public static boolean isSQLSeparator(int c) {
		// Takes an int so both chars and code points can be passed.
		return !(Character.isLetterOrDigit(c) || c == '_' || c == '$');
	}

	/**
	 * A query that takes :officeCode gets the office code of the transaction or of the current
	 * user, whatever the caller gave.
	 */
	public static void processOfficeCodeQuery(String query, Map<String, Object> params) {
		if (params == null || query == null || !OFFICE_CODE_PARAM.matcher(query).find()) {
			return;
		}
		String officeCode = OfficeCodeInjectionInterceptor.getOfficeCode();
		// With no office code found, any value the caller gave stays in params.
		if (!StringUtils.isEmpty(officeCode)) {
			params.put(CommonFields.OFFICECODE, officeCode);
		}
	}

	/**
	 * Trims every line and drops the empty ones.
	 */
	public static String trimLine(String sql) {
		StringBuilder builder = new StringBuilder(sql.length());
		// Splits on "\n" and "\r\n"; a lone "\r" does not split a line.
		for (String line : sql.split("\r?\n")) {
			line = line.trim();
			if (!line.isEmpty()) {
				builder.append(builder.length() > 0 ? "\n" : "").append(line);
			}
		}
		return builder.toString();
	}

	/**
	 * The query of a condition class is named by its simple name without "Condition":
	 * UserQueryCondition reads UserQuery.
	 */
	public static String getSqlQueryName(Class<?> conditionClass) {
		String name = conditionClass.getSimpleName();
		// 9 is the length of "Condition".
		return name.endsWith("Condition") ? name.substring(0, name.length() - 9) : name;
	}

	/**
	 * The item class beside a condition class (UserQueryCondition, UserQueryItem), else Map.
	 */
	public static Class<?> getQueryItemClass(Object condition) {
		String name = condition.getClass().getName();
		if (name.endsWith("Condition")) {
			// The lookup uses the full name and the condition's class loader:
			// com.x.UserQueryCondition looks for com.x.UserQueryItem.
			name = name.substring(0, name.length() - 9) + "Item";
			if (ClassUtils.isPresent(name, condition.getClass().getClassLoader())) {
				return ClassUtils.resolveClassName(name, condition.getClass().getClassLoader());
			}
		}
		return Map.class;
	}

	/**
	 * In the "#{...}" templates of a named query a parameter may be written as :name; it is read
	 * as arg['name'], the value the query is given. Text outside templates and quoted text stay.
	 */
	public static String parseNameSqlForSPEL(String sql) {
		// Without a "#{" there is no template, and the text is returned as is.
		if (sql == null || !sql.contains("#{")) {
			return sql;
		}
		Matcher m = TEMPLATE.matcher(sql);
		StringBuffer result = new StringBuffer(sql.length());
		while (m.find()) {
			Matcher n = NAMED_IN_TEMPLATE.matcher(m.group(1));
			StringBuffer expr = new StringBuffer();
			while (n.find()) {
				// Example: "#{ :userId > 0 ? 'a:b' : '' }" becomes "#{ arg['userId'] > 0 ? 'a:b' :
				// '' }". quoteReplacement keeps '$' and '\' literal in appendReplacement.
				n.appendReplacement(expr, Matcher.quoteReplacement(n.group(2) == null ? n.group(1) : "arg['" + n.group(2) + "']"));
			}
			n.appendTail(expr);
			m.appendReplacement(result, Matcher.quoteReplacement("#{" + expr + "}"));
		}
		m.appendTail(result);
		return result.toString();
	}

	/**
	 * Property names of an order list become column names ("userName desc" gives "user_name
	 * desc") unless they are column names already.
	 */
	public static String convertToSqlOrderBy(String orderBy, boolean isColumnName) {
		return isColumnName ? orderBy : SqlUtils.parseOrderByToSqlStyle(orderBy);
	}

}
