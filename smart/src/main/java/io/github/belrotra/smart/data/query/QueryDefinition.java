/*
 * Named query definition holding its query text, count text and class names, plus parsed templates
 * in package-private fields for code of the same package. Identity rests on the name alone, and
 * copy gives a new definition that shares the parsed expressions.
 */
package io.github.belrotra.smart.data.query;

import java.util.Objects;

import org.springframework.expression.Expression;

/**
 * 命名查询定义, 以名称区分
 */
public class QueryDefinition {

    private String name;
    private String query;
    private String countQuery;
    private String conditionClass;
    private String itemClass;

    /**
     * Parsed templates of query and countQuery, null when the text holds no template.
     */
    Expression queryExpression;
    Expression countQueryExpression;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getCountQuery() {
        return countQuery;
    }

    public void setCountQuery(String countQuery) {
        this.countQuery = countQuery;
    }

    public String getConditionClass() {
        return conditionClass;
    }

    public void setConditionClass(String conditionClass) {
        this.conditionClass = conditionClass;
    }

    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    /**
     * Strings and Expression objects are shared, not rebuilt, so the copy keeps the parsed
     * templates without parsing them again.
     */
    public QueryDefinition copy() {
        QueryDefinition qd = new QueryDefinition();
        qd.name = name;
        qd.query = query;
        qd.countQuery = countQuery;
        qd.conditionClass = conditionClass;
        qd.itemClass = itemClass;
        qd.queryExpression = queryExpression;
        qd.countQueryExpression = countQueryExpression;
        return qd;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name counts: two definitions with different query text but the same name are
        // equal, and so are two with null names.
        return obj instanceof QueryDefinition && Objects.equals(name, ((QueryDefinition) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

}
