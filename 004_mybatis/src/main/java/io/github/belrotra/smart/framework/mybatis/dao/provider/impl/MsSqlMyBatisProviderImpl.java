package io.github.belrotra.smart.framework.mybatis.dao.provider.impl;

import io.github.belrotra.smart.framework.core.support.CustomBeanWrapper;
import io.github.belrotra.smart.framework.mybatis.support.FilterCondition;
import io.github.belrotra.smart.framework.mybatis.util.SqlUtils;
import io.github.belrotra.smart.framework.orm.support.PageInfo;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsSqlMyBatisProviderImpl extends BaseMyBatisProviderImpl {
	
	private static Pattern DYNAMIC_CONDITION_PATTERN = Pattern.compile(":\\w*");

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

		// 将":name"形式的动态条件替换为"#{sqlCond.name}"
		int i = 0;
		if (sqlCond != null && sqlCond.size() > 0) {
			Matcher dynamicConditionMatcher = DYNAMIC_CONDITION_PATTERN.matcher(sql);
			while (dynamicConditionMatcher.find()) {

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
			result.append(" offset #{pageInfo.currentRow} * #{pageInfo.pageSize} rows"
					+ " fetch next #{pageInfo.pageSize} rows only");
		}

		return result.toString();
	}

	@Override
	public String getSequenceValue(String seqName) {
		return null;
	}

	@Override
	public String getSysDate() {
		return null;
	}

	@Override
	protected String recVer() {
		return null;
	}
	
	@Override
	protected StringBuilder getFilterWhere(CustomBeanWrapper beanWrapper, List<FilterCondition> filterCond) {
		return null;
	}

	@Override
	protected String getLimitString(String sql, boolean hasOffset) {
		return null;
	}

	@Override
	protected StringBuilder getFilterWhere(List<FilterCondition> filterCond) {
		return null;
	}

	@Override
	protected void handleUniversalColumnWhereSql(StringBuilder whereSql, String fieldDbName, String operator, int i) {
	}

	@Override
	protected void handleColumnWhereSql(StringBuilder whereSql, String fieldDbName, FilterCondition con, int i) {
	}

}
