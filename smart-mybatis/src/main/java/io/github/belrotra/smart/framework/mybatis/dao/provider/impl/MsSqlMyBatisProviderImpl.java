/*
 * Implements the SQL Server dialect of the provider: named-parameter SQL queries with ORDER BY and
 * OFFSET/FETCH paging, sequence and date queries, the rec_ver increment and filter WHERE
 * fragments. Fragments are built condition by condition, and the loop index i is written into
 * #{filterCond[i]...}, so placeholders bind back to the same list in the parameter map. Field
 * names resolve through @Column when a bean wrapper is given and through SqlUtils otherwise.
 */
package io.github.belrotra.smart.framework.mybatis.dao.provider.impl;

import io.github.belrotra.smart.framework.core.support.CustomBeanWrapper;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;

public class MsSqlMyBatisProviderImpl extends BaseMyBatisProviderImpl {
	
	/**
	 * Same pattern as in the base class, held again here because the base field is private.
	 */
	private static Pattern DYNAMIC_CONDITION_PATTERN = Pattern.compile("'[^']*'|\"[^\"]*\"|::|:(\\w+)");

	/**
	 * Named parameters and the filter marker are handled as in the base count query; the parsed
	 * orderBy and then OFFSET/FETCH using pageInfo.currentRow and pageInfo.pageSize are appended
	 * directly to the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String queryBySql(Map<String, Object> para) {
		String orderBy = (String) para.get("orderBy");
		PageInfo pageInfo = (PageInfo) para.get("pageInfo");
		List<FilterCondition> filterCond = (List<FilterCondition>) para.get("filterCond");

		String sql = (String) para.get("sql");
		Map<String, Object> sqlCond = null;
		if (para.get("sqlCond") != null) {
			sqlCond = (Map<String, Object>) para.get("sqlCond");
		}

		StringBuilder sb = new StringBuilder();

		// 将":name"形式的动态条件替换为"#{sqlCond.name}"，引号中的文字保持不变
		int i = 0;
		if (sqlCond != null && sqlCond.size() > 0) {
			Matcher dynamicConditionMatcher = DYNAMIC_CONDITION_PATTERN.matcher(sql);
			while (dynamicConditionMatcher.find()) {
				if (dynamicConditionMatcher.group(1) == null) {
					continue;
				}

				String dynamicCondition = dynamicConditionMatcher.group();

				int start = dynamicConditionMatcher.start();
				int end = dynamicConditionMatcher.end();

				sb.append(sql.substring(i, start));
				sb.append("#{sqlCond.");
				sb.append(dynamicCondition.substring(1));
				sb.append("}");
				i = end;
			}

		}
		sb.append(sql.substring(i));

		sql = sb.toString();

		// 拼装filterCond对loc或表的过滤条件
		StringBuilder extraWhere = getFilterWhere(filterCond);

		sql = sql.replace("##FILTERCOND##", " 1=1 " + extraWhere.toString());

		StringBuilder result = new StringBuilder(sql);
		
		if (orderBy != null) {
			result.append(" order by " + SqlUtils.parseOrderByToSqlStyle(orderBy));
		}
		
		if (pageInfo != null) {
			result.append(" offset #{pageInfo.currentRow} rows fetch next #{pageInfo.pageSize} rows only");
		}

		return result.toString();
	}

	@Override
	public String getSequenceValue(String seqName) {
		return "select next value for " + seqName;
	}

	@Override
	public String getSysDate() {
		return "select getdate()";
	}

	@Override
	protected String recVer() {
		// A null rec_ver restarts at 0, otherwise it increments; example: 3 becomes 4.
		return "case when rec_ver is null then 0 else rec_ver+1 end ";
	}
	
	/**
	 * A field name in brackets such as "[name,code]" becomes an OR group, " and (name ... or code
	 * ...)". Every alternative uses the same operator and the same index i, so all of them bind
	 * the same value.
	 */
	@Override
	protected StringBuilder getFilterWhere(CustomBeanWrapper beanWrapper, List<FilterCondition> filterCond) {
		StringBuilder whereSql = new StringBuilder();
		if (filterCond == null) {
			return whereSql;
		}
		for (int i = 0; i < filterCond.size(); i++) {
			FilterCondition con = filterCond.get(i);
			String fieldName = con.getFieldName();
			whereSql.append(" and ");
			// Only word characters separated by bare commas match, so "[a, b]" with a space is
			// treated as a single field name.
			if (fieldName.matches("\\[\\w+(,\\w+)*\\]")) {
				String[] fieldNames = fieldName.substring(1, fieldName.length() - 1).split(",");
				whereSql.append("(");
				for (int j = 0; j < fieldNames.length; j++) {
					if (j > 0) {
						whereSql.append(" or ");
					}
					handleUniversalColumnWhereSql(whereSql, toColumnName(beanWrapper, fieldNames[j]), con.getOperator(), i);
				}
				whereSql.append(")");
			} else {
				handleColumnWhereSql(whereSql, toColumnName(beanWrapper, fieldName), con, i);
			}
		}
		return whereSql;
	}

	/**
	 * SQL Server 只允许在 order by 之后分页，没有排序时按 (select null) 排序
	 */
	@Override
	protected String getLimitString(String sql, boolean hasOffset) {
		StringBuilder pageSelect = new StringBuilder(sql.trim());
		if (hasOffset) {
			// The check scans the lowercased text of the whole statement, so an "order by"
			// anywhere in it prevents the (select null) ordering.
			if (!pageSelect.toString().toLowerCase().contains("order by")) {
				pageSelect.append(" order by (select null)");
			}
			pageSelect.append(" offset #{pageInfo.currentRow} rows fetch next #{pageInfo.pageSize} rows only");
		}
		return pageSelect.toString();
	}

	@Override
	protected StringBuilder getFilterWhere(List<FilterCondition> filterCond) {
		return getFilterWhere(null, filterCond);
	}

	@Override
	protected void handleUniversalColumnWhereSql(StringBuilder whereSql, String fieldDbName, String operator, int i) {
		String value = "#{filterCond[" + i + "].fieldValue}";
		// Case-insensitive mode lowers both the column and the value. Example: operator
		// "ilikeStart" on column name with i=0 gives "lower(name)  like
		// lower(concat(#{filterCond[0].fieldValue},'%'))".
		boolean ignoreCase = operator.startsWith("ilike") || "ieq".equals(operator);
		whereSql.append(ignoreCase ? "lower(" + fieldDbName + ") " : fieldDbName + " ");
		if ("isNull".equals(operator)) {
			whereSql.append(" is null ");
		} else if ("isNotNull".equals(operator)) {
			whereSql.append(" is not null ");
		} else if (operator.endsWith("likeStart")) {
			whereSql.append(" like " + (ignoreCase ? "lower(concat(" + value + ",'%')) " : "concat(" + value + ",'%') "));
		} else if (operator.endsWith("likeEnd")) {
			whereSql.append(" like " + (ignoreCase ? "lower(concat('%'," + value + ")) " : "concat('%'," + value + ") "));
		} else if (operator.endsWith("likeAnywhere")) {
			whereSql.append(" like " + (ignoreCase ? "lower(concat('%'," + value + ",'%')) " : "concat('%'," + value + ",'%') "));
		} else if ("ieq".equals(operator)) {
			whereSql.append(" = lower(" + value + ") ");
		} else {
			// Any other operator is written verbatim between column and value; example: ">=" on
			// age with i=2 gives "age >= #{filterCond[2].fieldValue}".
			whereSql.append(operator + " " + value + " ");
		}
	}

	@Override
	protected void handleColumnWhereSql(StringBuilder whereSql, String fieldDbName, FilterCondition con, int i) {
		// For "in", the condition's value is replaced in place by an Object[], so the
		// #{filterCond[i].fieldValue[j]} placeholders bind by index. A collection is converted,
		// and a single value or null is wrapped. An empty array yields "in (null)", which matches
		// no row. Example: a two-element list gives "col in
		// (#{filterCond[i].fieldValue[0]},#{filterCond[i].fieldValue[1]})".
		if ("in".equals(con.getOperator())) {
			if (con.getFieldValue() instanceof Collection) {
				con.setFieldValue(((Collection<?>) con.getFieldValue()).toArray());
			} else if (con.getFieldValue() == null || !con.getFieldValue().getClass().isArray()) {
				con.setFieldValue(con.getFieldValue() == null ? new Object[0] : new Object[] { con.getFieldValue() });
			}
			whereSql.append(fieldDbName + " in (");
			if (((Object[]) con.getFieldValue()).length == 0) {
				whereSql.append("null");
			}
			for (int j = 0; j < ((Object[]) con.getFieldValue()).length; j++) {
				whereSql.append(j > 0 ? "," : "").append("#{filterCond[" + i + "].fieldValue[" + j + "]}");
			}
			whereSql.append(")");
		} else if ("between".equals(con.getOperator())) {
			// The value must be indexable with elements 0 and 1, the lower and upper bounds.
			whereSql.append(fieldDbName + " between #{filterCond[" + i + "].fieldValue[0]} and #{filterCond[" + i + "].fieldValue[1]} ");
		} else {
			handleUniversalColumnWhereSql(whereSql, fieldDbName, con.getOperator(), i);
		}
	}

	private String toColumnName(CustomBeanWrapper beanWrapper, String fieldName) {
		return beanWrapper == null ? SqlUtils.javaNameToDbName(fieldName)
				: beanWrapper.getPropertyDescriptor(fieldName).getReadMethod().getAnnotation(Column.class).name();
	}

}
