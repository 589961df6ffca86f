/*
 * Builds PostgreSQL statement text for a MyBatis provider, with every value left as a "#{...}"
 * expression that MyBatis resolves against the same parameter map the caller passes in. queryBySql
 * takes raw SQL with ":name" placeholders, a filter-condition list, an order-by string and paging
 * info, and returns one statement. Filters become " and ..." fragments that replace the
 * "##FILTERCOND##" marker, and each fragment names its value by its index in the list, so the list
 * rendered must be the one stored in the map under "filterCond". Sequence and current-time queries
 * are built with MyBatis's static SqlBuilder, where BEGIN must run before SELECT and SQL.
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

import org.apache.ibatis.jdbc.SqlBuilder;

/**
 * PostgreSQL dialect: pages with offset/limit, reads sequences with nextval, and writes
 * case-insensitive filters as lower(column) compared with lower(value).
 */
public class PostgreSQLMyBatisProviderImpl extends BaseMyBatisProviderImpl {

    /**
     * Reads the keys "orderBy", "pageInfo", "filterCond", "sql" and "sqlCond" from para and casts
     * each one, so a value of another type throws ClassCastException.
     */
    @Override
    public String queryBySql(Map<String, Object> para) {
        String orderBy = (String)para.get("orderBy");
        PageInfo pageInfo = (PageInfo)para.get("pageInfo");
        List<FilterCondition> filterCond = (List<FilterCondition>)para.get("filterCond");
        String sql = (String)para.get("sql");
        Map<String, Object> sqlCond = null;
        if(para.get("sqlCond") != null) {
            sqlCond = (Map<String, Object>)para.get("sqlCond");
        }
        
        // rewrite ":name" placeholders into "#{sqlCond.name}" parameters, leaving quoted text and "::" casts as they are
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // With no sqlCond or an empty one, the loop is skipped, i stays 0 and the SQL is copied
        // unchanged.
        if(sqlCond != null && sqlCond.size() > 0) {
            // The alternatives are tried left to right, so quoted literals and "::" are consumed
            // whole and their colons are never read as placeholders; only the last alternative
            // sets group 1. For example "select a::text from t where b = :id and c = ':x'" becomes
            // "select a::text from t where b = #{sqlCond.id} and c = ':x'".
            Pattern dynamicConditionPattern = Pattern.compile("'[^']*'|\"[^\"]*\"|::|:(\\w+)");
            Matcher dynamicConditionMatcher = dynamicConditionPattern.matcher(sql);
            while(dynamicConditionMatcher.find()) {
                // A literal or cast match is skipped without moving i, so that text is still
                // copied by the next append.
                if(dynamicConditionMatcher.group(1) == null) {
                    continue;
                }
                String dynamicCondition = dynamicConditionMatcher.group(); 
                int start = dynamicConditionMatcher.start();
                int end = dynamicConditionMatcher.end();
                sb.append(sql.substring(i, start));
                sb.append("#{sqlCond.");
                // Drops the leading colon; the name is not checked against the keys of sqlCond.
                sb.append(dynamicCondition.substring(1));
                sb.append("}");
                i = end;
            }
        } 
        // Copies whatever follows the last rewritten placeholder, or the whole SQL if none was
        // rewritten.
        sb.append(sql.substring(i));
        sql = sb.toString();
        
        StringBuilder extraWhere = getFilterWhere(filterCond);
        // " 1=1 " keeps the clause valid when there are no filters, because every fragment begins
        // with " and ". If the SQL has no marker, the filters are not added.
        sql = sql.replace("##FILTERCOND##", " 1=1 " + extraWhere.toString());
        StringBuilder result = new StringBuilder();
        result.append(sql);
        // Appended after the whole SQL, so the given SQL should not end with its own ordering or
        // paging clause.
        if(orderBy != null) {
            result.append(" order by " + SqlUtils.parseOrderByToSqlStyle(orderBy));
        }
        if(pageInfo != null) {
            // Both values are bound from the PageInfo in the map, under currentRow and pageSize.
            result.append(" offset #{pageInfo.currentRow} limit #{pageInfo.pageSize}");
        }
        return result.toString();
    }

    /**
     * Lowercases the name to match how PostgreSQL folds unquoted identifiers; "SEQ_USER" gives a
     * query that selects nextval('seq_user').
     */
    @Override
    public String getSequenceValue(String sequenceName) {
        SqlBuilder.BEGIN();
        SqlBuilder.SELECT("nextval('" + sequenceName.toLowerCase() + "')");
        return SqlBuilder.SQL();
    }

    /**
     * now() in PostgreSQL returns the start time of the current transaction.
     */
    @Override
    public String getSysDate() {
        SqlBuilder.BEGIN();
        SqlBuilder.SELECT("now()");
        return SqlBuilder.SQL();
    }

    /**
     * Trims first so trailing blanks cannot hide a final " for update"; the 11 removed is the
     * length of that suffix. The lock clause is put back after offset/limit, where PostgreSQL
     * expects it.
     */
    @Override
    protected String getLimitString(String sql, boolean hasOffset) {
        sql = sql.trim();
        boolean isForUpdate = false;
        if (sql.toLowerCase().endsWith(" for update")) {
            sql = sql.substring(0, sql.length() - 11);
            isForUpdate = true;
        }

        StringBuffer pageSelect = new StringBuffer(sql.length() + 100);
        pageSelect.append(sql);
        if (hasOffset) {
            pageSelect.append(" offset #{pageInfo.currentRow} limit #{pageInfo.pageSize}");
        }
        if (isForUpdate) {
            pageSelect.append(" for update");
        }
        return pageSelect.toString();
    }

    /**
     * Version expression for updates: a null rec_ver becomes 0, any other value goes up by one, so
     * 3 becomes 4.
     */
    @Override
    protected String recVer() {
        return "case when rec_ver is null then 0 else rec_ver+1 end ";
    }
 

    @Override
    protected StringBuilder getFilterWhere(CustomBeanWrapper beanWrapper, List<FilterCondition> filterCond){
        StringBuilder whereSql = new StringBuilder();
        if (filterCond == null) {
            return whereSql;
        }
 
        for (int i = 0; i < filterCond.size(); i++) {
            FilterCondition con = filterCond.get(i);
            String fieldName = con.getFieldName();
            whereSql.append(" and ");
            // A name such as "[name,code]" (word characters and commas, no spaces) applies one
            // operator and one value to several columns joined by " or " inside parentheses.
            if (fieldName.matches("\\[\\w+(,\\w+)*\\]")) {
                fieldName = fieldName.substring(1, fieldName.length() - 1);
                String[] fieldNames = fieldName.split(",");
                whereSql.append("(");
                for (int j = 0; j < fieldNames.length; j++) {
                    if (j > 0) {
                        whereSql.append(" or ");
                    }
                    // For the case-insensitive operators the column is wrapped in lower(), and the
                    // branches below lower the bound value as well.
                    if ("ilikeStart".equals(con.getOperator()) || "ilikeEnd".equals(con.getOperator())
                                    || "ilikeAnywhere".equals(con.getOperator()) || "ieq".equals(con.getOperator())) {
                        whereSql.append("lower("
                                + beanWrapper.getPropertyDescriptor(fieldNames[j]).getReadMethod()
                                                .getAnnotation(Column.class).name() + ")");
                    } else {
                        whereSql.append(beanWrapper.getPropertyDescriptor(fieldNames[j]).getReadMethod()
                                        .getAnnotation(Column.class).name());
                    }
                    // The grouped branch has no "in" or "between" case; those operators fall
                    // through to the generic branch.
                    if ("isNull".equals(con.getOperator())) {
                        whereSql.append(" is null ");
                    } else if ("isNotNull".equals(con.getOperator())) {
                        whereSql.append(" is not null ");
                    } else if ("likeStart".equals(con.getOperator())) {
                        whereSql.append(" like #{filterCond[" + i + "].fieldValue}||'%' ");
                    } else if ("likeEnd".equals(con.getOperator())) {
                        whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue} ");
                    } else if ("likeAnywhere".equals(con.getOperator())) {
                        whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue}||'%' ");
                    } else if ("ilikeStart".equals(con.getOperator())) {
                        whereSql.append(" like lower(#{filterCond[" + i + "].fieldValue}||'%') ");
                    } else if ("ilikeEnd".equals(con.getOperator())) {
                        whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}) ");
                    } else if ("ilikeAnywhere".equals(con.getOperator())) {
                        whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}||'%') ");
                    } else if ("ieq".equals(con.getOperator())) {
                        whereSql.append(" = lower(#{filterCond[" + i + "].fieldValue}) ");
                    } else {
                        // Any other operator is copied as written, so ">=" on condition 2 gives
                        // "col >= #{filterCond[2].fieldValue}".
                        whereSql.append(" " + con.getOperator() + " #{filterCond[" + i + "].fieldValue} ");
                    }
                }
                whereSql.append(")");
            } else {
                if ("ilikeStart".equals(con.getOperator()) || "ilikeEnd".equals(con.getOperator())
                                || "ilikeAnywhere".equals(con.getOperator()) || "ieq".equals(con.getOperator())) {
                    whereSql.append("lower("
                                    + beanWrapper.getPropertyDescriptor(con.getFieldName()).getReadMethod()
                                                    .getAnnotation(Column.class).name() + ")");
                } else {
                    whereSql.append(beanWrapper.getPropertyDescriptor(con.getFieldName()).getReadMethod()
                                    .getAnnotation(Column.class).name());
                }
                if ("isNull".equals(con.getOperator())) {
                    whereSql.append(" is null ");
                } else if ("isNotNull".equals(con.getOperator())) {
                    whereSql.append(" is not null ");
                } else if ("likeStart".equals(con.getOperator())) {
                    whereSql.append(" like #{filterCond[" + i + "].fieldValue}||'%' ");
                } else if ("likeEnd".equals(con.getOperator())) {
                    whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue} ");
                } else if ("likeAnywhere".equals(con.getOperator())) {
                    whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue}||'%' ");
                } else if ("ilikeStart".equals(con.getOperator())) {
                    whereSql.append(" like lower(#{filterCond[" + i + "].fieldValue}||'%') ");
                } else if ("ilikeEnd".equals(con.getOperator())) {
                    whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}) ");
                } else if ("ilikeAnywhere".equals(con.getOperator())) {
                    whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}||'%') ");
                } else if ("ieq".equals(con.getOperator())) {
                    whereSql.append(" = lower(#{filterCond[" + i + "].fieldValue}) ");
                } else if ("in".equals(con.getOperator())) {
                    whereSql.append(" in (");
                    // A Collection is turned into an array and written back into the caller's
                    // condition, so the indexed "fieldValue[j]" expressions below resolve against
                    // that array.
                    if(con.getFieldValue() != null 
                                    && !con.getFieldValue().getClass().isArray() 
                                    && con.getFieldValue() instanceof Collection){
                        con.setFieldValue(((Collection<?>)con.getFieldValue()).toArray());
                    }
                    // A null value or an empty array gives "in (null)", which matches no rows
                    // because a comparison with null is never true.
                    if (con.getFieldValue() == null || con.getFieldValue().getClass().isArray() && ((Object[]) con.getFieldValue()).length == 0) {
                        whereSql.append("null");
                    } else if (con.getFieldValue().getClass().isArray()) {
                        Object[] ins = (Object[])con.getFieldValue();
                        for (int j = 0; j < ins.length; j++) {
                            if (j != 0) {
                                whereSql.append(",");
                            }
                            // One bind per element: three values in condition 1 give
                            // "#{filterCond[1].fieldValue[0]},#{filterCond[1].fieldValue[1]},#{filterCond[1].fieldValue[2]}".
                            whereSql.append("#{filterCond[" + i + "].fieldValue[" + j + "]}");
                        }
                    } else {
                        // A single value that is neither an array nor a Collection is bound as the
                        // only list item.
                        whereSql.append("#{filterCond[" + i + "].fieldValue}");
                    }
                    whereSql.append(")");
                } else if ("between".equals(con.getOperator())) {
                    // Only an array value produces the clause, with elements 0 and 1 as the lower
                    // and upper bounds.
                    if (con.getFieldValue().getClass().isArray()) {
                        whereSql.append(" between ");
                        whereSql.append("#{filterCond[" + i + "].fieldValue[0]}");
                        whereSql.append(" and ");
                        whereSql.append("#{filterCond[" + i + "].fieldValue[1]} ");
                    }
                } else {
                    whereSql.append(" " + con.getOperator() + " #{filterCond[" + i + "].fieldValue} ");
                }
            }
        }
        return whereSql;
    }

    /**
     * Same condition format as the bean-wrapper overload, but column names come from
     * SqlUtils.javaNameToDbName applied to the property name instead of from annotations.
     * Rendering is left to the two column helpers below.
     */
    @Override
    protected StringBuilder getFilterWhere(List<FilterCondition> filterCond){
        StringBuilder whereSql = new StringBuilder();
        if (filterCond == null) {
            return whereSql;
        }
 
        for (int i = 0; i < filterCond.size(); i++) {
            FilterCondition con = filterCond.get(i);
            String fieldName = con.getFieldName();
            whereSql.append(" and ");
            if (fieldName.matches("\\[\\w+(,\\w+)*\\]")) {
                fieldName = fieldName.substring(1, fieldName.length() - 1);
                String[] fieldNames = fieldName.split(",");
                whereSql.append("(");
                for (int j = 0; j < fieldNames.length; j++) {
                    if (j > 0) {
                        whereSql.append(" or ");
                    }
                    
                    // Grouped fields share one operator and value, so only the operator and the
                    // list index are passed to the helper.
                    handleUniversalColumnWhereSql(whereSql, SqlUtils.javaNameToDbName(fieldNames[j]), con.getOperator(), i);
                }
                whereSql.append(")");
            } else { 
                handleColumnWhereSql(whereSql, SqlUtils.javaNameToDbName(con.getFieldName()), con, i);
            }
        }
        return whereSql;
    }
 

    /**
     * Used for grouped fields. The column is followed by a space, so the generic branch adds no
     * space of its own: "age" with ">" on condition 0 gives "age > #{filterCond[0].fieldValue} ".
     * It has no "in" or "between" handling.
     */
    @Override
    protected void handleUniversalColumnWhereSql(StringBuilder whereSql, String fieldDbName, String operator, int i) {
        if ("ilikeStart".equals(operator) || "ilikeEnd".equals(operator)
                        || "ilikeAnywhere".equals(operator) || "ieq".equals(operator)) {
            whereSql.append("lower(" + fieldDbName + ") ");
        } else {
            whereSql.append(fieldDbName + " ");
        }
        if ("isNull".equals(operator)) {
            whereSql.append(" is null ");
        } else if ("isNotNull".equals(operator)) {
            whereSql.append(" is not null ");
        } else if ("likeStart".equals(operator)) {
            whereSql.append(" like #{filterCond[" + i + "].fieldValue}||'%' ");
        } else if ("likeEnd".equals(operator)) {
            whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue} ");
        } else if ("likeAnywhere".equals(operator)) {
            whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue}||'%' ");
        } else if ("ilikeStart".equals(operator)) {
            whereSql.append(" like lower(#{filterCond[" + i + "].fieldValue}||'%') ");
        } else if ("ilikeEnd".equals(operator)) {
            whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}) ");
        } else if ("ilikeAnywhere".equals(operator)) {
            whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}||'%') ");
        } else if ("ieq".equals(operator)) {
            whereSql.append(" = lower(#{filterCond[" + i + "].fieldValue}) ");
        } else {
            whereSql.append(operator + " #{filterCond[" + i + "].fieldValue} ");
        }
    }

    /**
     * Renders one single-field condition. It matches the bean-wrapper overload's single-field
     * branch but takes the column name already resolved by the caller.
     */
    @Override
    protected void handleColumnWhereSql(StringBuilder whereSql, String fieldDbName, FilterCondition con, int i) {
        if ("ilikeStart".equals(con.getOperator()) || "ilikeEnd".equals(con.getOperator())
                        || "ilikeAnywhere".equals(con.getOperator()) || "ieq".equals(con.getOperator())) {
            whereSql.append("lower(" + fieldDbName + ") ");
        } else {
            whereSql.append(fieldDbName + " ");
        }
        if ("isNull".equals(con.getOperator())) {
            whereSql.append(" is null ");
        } else if ("isNotNull".equals(con.getOperator())) {
            whereSql.append(" is not null ");
        } else if ("likeStart".equals(con.getOperator())) {
            whereSql.append(" like #{filterCond[" + i + "].fieldValue}||'%' ");
        } else if ("likeEnd".equals(con.getOperator())) {
            whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue} ");
        } else if ("likeAnywhere".equals(con.getOperator())) {
            whereSql.append(" like '%'||#{filterCond[" + i + "].fieldValue}||'%' ");
        } else if ("ilikeStart".equals(con.getOperator())) {
            whereSql.append(" like lower(#{filterCond[" + i + "].fieldValue}||'%') ");
        } else if ("ilikeEnd".equals(con.getOperator())) {
            whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}) ");
        } else if ("ilikeAnywhere".equals(con.getOperator())) {
            whereSql.append(" like lower('%'||#{filterCond[" + i + "].fieldValue}||'%') ");
        } else if ("ieq".equals(con.getOperator())) {
            whereSql.append(" = lower(#{filterCond[" + i + "].fieldValue}) ");
        } else if ("in".equals(con.getOperator())) {
            whereSql.append(" in (");
            // As in the bean-wrapper overload, a Collection is replaced by an array on the
            // condition itself so that the element indexes below match it.
            if(con.getFieldValue() != null 
                            && !con.getFieldValue().getClass().isArray() 
                            && con.getFieldValue() instanceof Collection<?>){
                con.setFieldValue(((Collection<?>)con.getFieldValue()).toArray());
            }
            if (con.getFieldValue() == null || con.getFieldValue().getClass().isArray() && ((Object[]) con.getFieldValue()).length == 0) {
                whereSql.append("null");
            } else if (con.getFieldValue().getClass().isArray()) {
                Object[] ins = (Object[])con.getFieldValue();
                for (int j = 0; j < ins.length; j++) {
                    if (j != 0) {
                        whereSql.append(",");
                    }
                    whereSql.append("#{filterCond[" + i + "].fieldValue[" + j + "]}");
                }
            } else {
                whereSql.append("#{filterCond[" + i + "].fieldValue}");
            }
            whereSql.append(")");
        } else if ("between".equals(con.getOperator())) {
            // The range is written only for an array value, binding element 0 and element 1.
            if (con.getFieldValue().getClass().isArray()) {
                whereSql.append(" between ");
                whereSql.append("#{filterCond[" + i + "].fieldValue[0]}");
                whereSql.append(" and ");
                whereSql.append("#{filterCond[" + i + "].fieldValue[1]} ");
            }
        } else {
            // An unrecognised operator is inserted verbatim between the column and the bound
            // value.
            whereSql.append(con.getOperator() + " #{filterCond[" + i + "].fieldValue} ");
        }
    }
    
}
