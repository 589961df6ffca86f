/*
 * Builds a SQL condition string together with its positional parameters. Each call adds one
 * parenthesized fragment to buff, joined to the text already there by the given AND/OR, and adds
 * its values to parameter in the same order as the fragment's "?" placeholders. operation maps an
 * operator name onto the typed helpers, and operationCommaFields spreads one value over several
 * comma-separated columns as an OR group. Column names pass through SqlUtils.javaNameToDbName; the
 * dialect is read only for lowercase comparisons.
 */
package io.github.belrotra.smart.cq.utils;

import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 条件语句构建器
 * 
 * <p>
 * 自动将追加数组或集合参数的值作为Jdbc预编译查询参数放入构建好的预编译SQL语句中 <br/>
 * ConditionBuilder#getParameter()中的参数值按原类型保存<br/>
 * </p>
 *
 * 
 */
public class ConditionBuilder {

	public static final String AND = "AND";

	public static final String OR = "OR";

	/**
	 * Shared instance without a dialect, returned for empty filter lists; any append changes it
	 * for every holder.
	 */
	public static final ConditionBuilder EMPTY_BUILDER = new ConditionBuilder();

	// Dialect
	private Dialect dialect;

	/**
	 * The condition text built so far; the first fragment is added without a leading constraint.
	 */
	private StringBuilder buff = new StringBuilder();

	/**
	 * Bound values in placeholder order; sql() and getParameter() belong together.
	 */
	private List<Object> parameter = new ArrayList<>();

	public ConditionBuilder() {
	}

	public ConditionBuilder(Dialect dialect) {
		this.dialect = dialect;
	}

	public String sql() {
		return buff.toString();
	}

	/**
	 * 根据指定的SqlJdbc语句构建
	 * 
	 * @param sql jdbcSql
	 * @param constraint 与前面的表达式联合的逻辑操作,{@link #AND}|{@link #OR}
	 * @param params 参数
	 * @return
	 */
	public ConditionBuilder sql(String sql, String constraint, Collection<?> params) {
		// The constraint is written only between fragments, so the text never starts with AND/OR,
		// and a null or empty constraint joins fragments with no joiner, which
		// operationCommaFields uses for its first field.
		if (buff.length() > 0 && !StringUtils.isEmpty(constraint)) {
			buff.append(' ').append(constraint).append(' ');
		}
		buff.append('(').append(sql).append(')');
		if (!CollectionUtils.isEmpty(params)) {
			parameter.addAll(params);
		}
		return this;
	}

	/**
	 * 根据指定的SqlJdbc语句构建
	 * 
	 * @param sql jdbcSql
	 * @param constraint 与前面的表达式联合的逻辑操作,{@link #AND}|{@link #OR}
	 * @param params 参数
	 * @return
	 */
	public ConditionBuilder sql(String sql, String constraint, Object... params) {
		// Same joining rule as the collection form; a lone Object[] argument is spread into
		// separate parameters by varargs, which in and notIn rely on.
		if (buff.length() > 0 && !StringUtils.isEmpty(constraint)) {
			buff.append(' ').append(constraint).append(' ');
		}
		buff.append('(').append(sql).append(')');
		if (params.length > 0) {
			parameter.addAll(Arrays.asList(params));
		}
		return this;
	}

	public Object[] getParameter() {
		// Returns a new array on each call.
		return parameter.toArray();
	}

	public ConditionBuilder operation(String fieldName, String operator, Object value, String constraint) {
		// Any constraint other than AND or OR, in any case, becomes AND, but null or empty is kept
		// so no joiner is written.
		if (!AND.equalsIgnoreCase(constraint) && !OR.equalsIgnoreCase(constraint)
				&& !StringUtils.isEmpty(constraint)) {
			constraint = AND;
		}

		// Operator names match case-insensitively; names no branch knows reach the final branch.
		if ("eq".equalsIgnoreCase(operator)) {
			return eq(fieldName, constraint, value);
		} else if ("ge".equalsIgnoreCase(operator)) {
			return ge(fieldName, constraint, value);
		} else if ("le".equalsIgnoreCase(operator)) {
			return le(fieldName, constraint, value);
		} else if ("gt".equalsIgnoreCase(operator)) {
			return gt(fieldName, constraint, value);
		} else if ("lt".equalsIgnoreCase(operator)) {
			return lt(fieldName, constraint, value);
		} else if ("eqOrIsNull".equalsIgnoreCase(operator)) {
			fieldName = SqlUtils.javaNameToDbName(fieldName);
			// (xxxxxx = value or xxxxxxx is null)
			return sql("(" + fieldName + " = ? or " + fieldName + " is null)", constraint, value);
		} else if ("neOrIsNull".equalsIgnoreCase(operator)) {
			fieldName = SqlUtils.javaNameToDbName(fieldName);
			// (xxxxxx <> value or xxxxxxx is null)
			return sql("(" + fieldName + " <> ? or " + fieldName + " is null)", constraint, value);
		} else if ("in".equalsIgnoreCase(operator)) {
			// The value is flattened by CommonQueryUtils.toArray, so "a,b" or a two-element list
			// yields "<column> in(?,?)" with two parameters.
			Object[] array = CommonQueryUtils.toArray(value).toArray();
			return in(fieldName, constraint, array);
		} else if ("notIn".equalsIgnoreCase(operator)) {
			Object[] array = CommonQueryUtils.toArray(value).toArray();
			return notIn(fieldName, constraint, array);
		} else if ("likeStart".equalsIgnoreCase(operator)) {
			return likeStart(fieldName, constraint, value);
		} else if ("likeEnd".equalsIgnoreCase(operator)) {
			return likeEnd(fieldName, constraint, value);
		} else if ("likeAnywhere".equalsIgnoreCase(operator)
				|| "likeAll".equalsIgnoreCase(operator)) {
			return likeAll(fieldName, constraint, value);
		} else if ("ilike".equalsIgnoreCase(operator)) {
			// For the ilike variants the wildcards are added before the whole pattern is
			// lowercased, and the column is wrapped in the dialect's lowercase function, so these
			// need a builder that has a dialect.
			return lowercase(fieldName, "like", constraint, String.valueOf(value).toLowerCase());
		} else if ("ilikeStart".equalsIgnoreCase(operator)) {
			return lowercase(fieldName, "like", constraint, (value + "%").toLowerCase());
		} else if ("ilikeEnd".equalsIgnoreCase(operator)) {
			return lowercase(fieldName, "like", constraint, ("%" + value).toLowerCase());
		} else if ("ilikeAnywhere".equalsIgnoreCase(operator)
				|| "ilikeAll".equalsIgnoreCase(operator)) {
			return lowercase(fieldName, "like", constraint, ("%" + value + "%").toLowerCase());
		} else if ("ieq".equalsIgnoreCase(operator)) {
			return lowercase(fieldName, "=", constraint, String.valueOf(value).toLowerCase());
		} else if ("isNull".equalsIgnoreCase(operator)) {
			fieldName = SqlUtils.javaNameToDbName(fieldName);
			return sql("(" + fieldName + " is null)", constraint);
		} else if ("isNotNull".equalsIgnoreCase(operator)) {
			fieldName = SqlUtils.javaNameToDbName(fieldName);
			return sql("(" + fieldName + " is not null)", constraint);
		} else if ("dateBegin".equalsIgnoreCase(operator)) {
			return ge(fieldName, constraint, value);
		} else if ("dateEnd".equalsIgnoreCase(operator)) {
			return this.appendDateEndCondition(fieldName, constraint, value);
		} else {
			// Any other operator, e.g. "<>", is copied verbatim between column and placeholder,
			// giving "(<column> <> ?)".
			fieldName = SqlUtils.javaNameToDbName(fieldName);
			StringBuilder builder = new StringBuilder();
			builder.append('(').append(fieldName).append(' ').append(operator).append(" ?)");
			return sql(builder.toString(), constraint, value);
		}
	}

	/**
	 * 填充结束时间
	 * 
	 * @param fieldName
	 * @param constraint
	 * @param value
	 * @return
	 */
	private ConditionBuilder appendDateEndCondition(String fieldName, String constraint, Object value) {
		// A null end date adds no condition.
		if (value == null) {
			return this;
		}
		// The value must be a java.util.Date; any other type fails with ClassCastException.
		Date dateend = (Date) value;
		// Hours, minutes and seconds are read in the default time zone: an end at 00:00:00 becomes
		// "< next day 00:00:00" and so covers that whole day, while 10:30:00 stays "< 10:30:00".
		if (dateend.getHours() == 0 && dateend.getMinutes() == 0 && dateend.getSeconds() == 0) {
			// 如结束时间为00:00:00时,则表示含一整天
			dateend = DateUtils.add(dateend, Calendar.DATE, 1);
		}
		return this.lt(fieldName, constraint, dateend);
	}

	/**
	 * 将以","分隔的属性填充为"(name like ? OR title like ?)"
	 * 
	 * @param fieldNames 以","分隔的字段名字符串
	 * @param operator 操作符
	 * @param constraint 约束符"AND|OR"
	 * @param value 所有字段共用的值
	 * @return
	 */
	public ConditionBuilder operationCommaFields(final String fieldNames, final String operator,
			final String constraint, final Object value) {
		// Example: "name,title" with likeAll and "x" yields "((name like ?) OR (title like ?))",
		// names after javaNameToDbName, with "%x%" added twice as a parameter.
		if (fieldNames.indexOf(',') > -1) {
			String[] fields = StringUtils.tokenizeToStringArray(fieldNames, ",");
			// A string of commas only tokenizes to nothing and adds no fragment.
			if (fields.length == 0) {
				return this;
			}
			// The outer constraint is written as given, without operation's AND/OR check.
			if (buff.length() > 0) {
				buff.append(' ').append(constraint).append(' ');
			}
			buff.append('(');

			// The opening parenthesis already makes buff non-empty, so the empty constraint keeps
			// the first field from getting a joiner; later fields join with OR.
			operation(fields[0], operator, value, "");
			for (int i = 1; i < fields.length; i++) {
				operation(fields[i], operator, value, OR);
			}
			buff.append(')');

			return this;
		} else {
			return operation(fieldNames, operator, value, constraint);
		}
	}

	public ConditionBuilder in(String fieldName, String constraint, Object... values) {
		// One "?" per value: three values give "?,?,?".
		String paramPlaceHolder = CommonQueryUtils.repeat("?", ',', values.length);
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(new StringBuilder(fieldName).append(" in(").append(paramPlaceHolder).append(")").toString(),
				constraint, values);
	}

	public ConditionBuilder notIn(String fieldName, String constraint, Object... values) {
		String paramPlaceHolder = CommonQueryUtils.repeat("?", ',', values.length);
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(join(fieldName, " not in(", paramPlaceHolder, ")"), constraint, values);
	}

	public ConditionBuilder lowercase(String fieldName, String oper, String constraint, Object value) {
		// Wraps the column in the dialect's lowercase function, e.g. a dialect returning LOWER
		// yields "LOWER(<column>)like(?)"; the value is bound as given.
		String lcFn = dialect.getLowercaseFunction();
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		String sql = new StringBuilder(lcFn).append('(').append(fieldName).append(')').append(oper)
				.append("(?)").toString();
		return sql(sql, constraint, value);
	}

	public ConditionBuilder eq(String fieldName, Object value) {
		return eq(fieldName, AND, value);
	}

	public ConditionBuilder eq(String fieldName, String constraint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" = ?"), constraint, value);
	}

	public ConditionBuilder ne(String fieldName, Object value) {
		return ne(fieldName, AND, value);
	}

	public ConditionBuilder ne(String fieldName, String constraint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" <> ?"), constraint, value);
	}

	public ConditionBuilder like(String fieldName, Object value) {
		return like(fieldName, AND, value);
	}

	public ConditionBuilder like(String fieldName, String constraint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" like ?"), constraint, value);
	}

	public ConditionBuilder likeStart(String fieldName, Object value) {
		// A trailing % makes a prefix match: "ab" binds "ab%".
		return like(fieldName, AND, value.toString().concat("%"));
	}

	public ConditionBuilder likeStart(String fieldName, String constraint, Object value) {
		return like(fieldName, constraint, value.toString().concat("%"));
	}

	public ConditionBuilder likeEnd(String fieldName, Object value) {
		return like(fieldName, AND, "%" + value);
	}

	public ConditionBuilder likeEnd(String fieldName, String constraint, Object value) {
		// A leading % makes a suffix match: "ab" binds "%ab".
		return like(fieldName, constraint, "%".concat(value.toString()));
	}

	public ConditionBuilder likeAll(String fieldName, Object value) {
		return like(fieldName, AND, join("%", value, "%"));
	}

	public ConditionBuilder likeAll(String fieldName, String constraint, Object value) {
		// Wildcards on both sides match anywhere: "ab" binds "%ab%".
		return like(fieldName, constraint, new StringBuilder("%").append(value).append("%").toString());
	}

	public ConditionBuilder gt(String fieldName, Object value) {
		return gt(fieldName, AND, value);
	}

	public ConditionBuilder gt(String fieldName, String constraint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" > ?"), constraint, value);
	}

	public ConditionBuilder ge(String fieldName, Object value) {
		return ge(fieldName, AND, value);
	}

	public ConditionBuilder ge(String fieldName, String constraint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" >= ?"), constraint, value);
	}

	public ConditionBuilder lt(String fieldName, Object value) {
		return lt(fieldName, AND, value);
	}

	public ConditionBuilder lt(String fieldName, String constaint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" < ?"), constaint, value);
	}

	public ConditionBuilder le(String fieldName, Object value) {
		return le(fieldName, AND, value);
	}

	public ConditionBuilder le(String fieldName, String constaint, Object value) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		return sql(fieldName.concat(" <= ?"), constaint, value);
	}

	public ConditionBuilder between(String fieldName, Object v1, Object v2) {
		return between(fieldName, AND, v1, v2);
	}

	public ConditionBuilder between(String fieldName, String constaint, Object v1, Object v2) {
		fieldName = SqlUtils.javaNameToDbName(fieldName);
		// v1 and v2 bind in that order to the two placeholders.
		return sql(fieldName.concat(" between ? AND ?"), constaint, v1, v2);
	}

	/**
	 * Joins the toString of each argument; the one- and two-argument shortcuts give the same
	 * result as the loop.
	 */
	private String join(Object... strings) {
		if (strings == null || strings.length == 0) {
			return "";
		} else if (strings.length == 1) {
			return strings[0].toString();
		} else if (strings.length == 2) {
			return strings[0].toString().concat(strings[1].toString());
		}

		StringBuilder sb = new StringBuilder();
		for (Object str : strings) {
			sb.append(str);
		}
		return sb.toString();
	}
}
