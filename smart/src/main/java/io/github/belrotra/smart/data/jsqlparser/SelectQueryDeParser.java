/*
 * Prints a parsed SELECT into one buffer, mostly in the base class's layout, and calls three empty
 * hooks that a subclass overrides to add text. The constructor ties the expression printer to this
 * instance, so conditions and nested selects print here with hooks too. Tables go through
 * visit(Table) and joins through deparseJoin. Each hook runs right after the part it follows is
 * printed, so appended text lands at that place in the SQL.
 */
package io.github.belrotra.smart.data.jsqlparser;

import java.util.Iterator;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.GroupByDeParser;
import net.sf.jsqlparser.util.deparser.LimitDeparser;
import net.sf.jsqlparser.util.deparser.OrderByDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;

/**
 * Prints a SELECT (JSqlParser 3.2) as its SelectDeParser does, with hooks for subclasses: every
 * FROM/JOIN table once printed, every WHERE and JOIN ... ON once printed. The WHERE and ON
 * expressions are printed in parentheses, so text a hook appends (" AND ...") applies to all rows
 * of the statement as written. Sub-selects come back through visit(PlainSelect).
 */
public class SelectQueryDeParser extends SelectDeParser {

    public SelectQueryDeParser() {
        // Both deparsers write to one buffer, and the expression deparser routes nested selects
        // back to this instance.
        setExpressionVisitor(new ExpressionDeParser(this, buffer));
    }

    public void visit(Select select) {
        // WITH items are joined by ", " and followed by a space before the body, e.g. WITH a AS
        // (...), b AS (...) SELECT ...
        if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
            buffer.append("WITH ");
            for (Iterator<WithItem> iter = select.getWithItemsList().iterator(); iter.hasNext(); ) {
                iter.next().accept(this);
                buffer.append(iter.hasNext() ? ", " : " ");
            }
        }
        select.getSelectBody().accept(this);
    }

    @Override
    public void visit(PlainSelect plainSelect) {
        // A bracketed select is wrapped in parentheses, which are closed at the end of this
        // method.
        if (plainSelect.isUseBrackets()) {
            buffer.append("(");
        }
        buffer.append("SELECT ");
        if (plainSelect.getMySqlHintStraightJoin()) {
            buffer.append("STRAIGHT_JOIN ");
        }
        // Each optional part is printed from its toString followed by a space, in this fixed
        // order.
        appendIfPresent(plainSelect.getOracleHint());
        appendIfPresent(plainSelect.getSkip());
        appendIfPresent(plainSelect.getFirst());
        if (plainSelect.getDistinct() != null) {
            // UNIQUE replaces DISTINCT when the statement used it; DISTINCT ON lists its items in
            // parentheses.
            buffer.append(plainSelect.getDistinct().isUseUnique() ? "UNIQUE " : "DISTINCT ");
            if (plainSelect.getDistinct().getOnSelectItems() != null) {
                buffer.append("ON (");
                appendSelectItems(plainSelect.getDistinct().getOnSelectItems().iterator());
                buffer.append(") ");
            }
        }
        appendIfPresent(plainSelect.getTop());
        if (plainSelect.getMySqlSqlNoCache()) {
            buffer.append("SQL_NO_CACHE ");
        }
        if (plainSelect.getMySqlSqlCalcFoundRows()) {
            buffer.append("SQL_CALC_FOUND_ROWS ");
        }
        appendSelectItems(plainSelect.getSelectItems().iterator());
        if (plainSelect.getIntoTables() != null) {
            buffer.append(" INTO ");
            for (Iterator<Table> iter = plainSelect.getIntoTables().iterator(); iter.hasNext(); ) {
                // Calls the base class's table printing directly, so INTO targets do not reach
                // acceptTable; only FROM and JOIN tables do.
                super.visit(iter.next());
                if (iter.hasNext()) {
                    buffer.append(", ");
                }
            }
        }
        if (plainSelect.getFromItem() != null) {
            buffer.append(" FROM ");
            // A table here goes through visit(Table) below and so triggers acceptTable.
            plainSelect.getFromItem().accept(this);
        }
        if (plainSelect.getJoins() != null) {
            for (Join join : plainSelect.getJoins()) {
                deparseJoin(join);
            }
        }
        if (plainSelect.getKsqlWindow() != null) {
            buffer.append(" WINDOW ").append(plainSelect.getKsqlWindow());
        }
        if (plainSelect.getWhere() != null) {
            // The parentheses keep a hook's condition outside the original one: a = 1 OR b = 2
            // prints as WHERE (a = 1 OR b = 2), so appending AND t.x = 3 limits both branches.
            buffer.append(" WHERE (");
            plainSelect.getWhere().accept(getExpressionVisitor());
            buffer.append(")");
        }
        // Runs even when there is no WHERE, so a hook adding a condition has to check
        // plainSelect.getWhere() and write WHERE or AND to match.
        acceptWhere(buffer, plainSelect);
        // CONNECT BY and GROUP BY follow the hook, so hook text never lands inside them.
        if (plainSelect.getOracleHierarchical() != null) {
            plainSelect.getOracleHierarchical().accept(getExpressionVisitor());
        }
        if (plainSelect.getGroupBy() != null) {
            buffer.append(" ");
            new GroupByDeParser(getExpressionVisitor(), buffer).deParse(plainSelect.getGroupBy());
        }
        if (plainSelect.getHaving() != null) {
            buffer.append(" HAVING ");
            plainSelect.getHaving().accept(getExpressionVisitor());
        }
        if (plainSelect.getOrderByElements() != null) {
            new OrderByDeParser(getExpressionVisitor(), buffer)
                    .deParse(plainSelect.isOracleSiblings(), plainSelect.getOrderByElements());
        }
        if (plainSelect.getLimit() != null) {
            new LimitDeparser(buffer).deParse(plainSelect.getLimit());
        }
        if (plainSelect.getOffset() != null) {
            deparseOffset(plainSelect.getOffset());
        }
        if (plainSelect.getFetch() != null) {
            deparseFetch(plainSelect.getFetch());
        }
        if (plainSelect.isForUpdate()) {
            buffer.append(" FOR UPDATE");
            if (plainSelect.getForUpdateTable() != null) {
                buffer.append(" OF ").append(plainSelect.getForUpdateTable());
            }
            if (plainSelect.getWait() != null) {
                buffer.append(plainSelect.getWait());
            }
            if (plainSelect.isNoWait()) {
                buffer.append(" NOWAIT");
            }
        }
        if (plainSelect.getOptimizeFor() != null) {
            buffer.append(" OPTIMIZE FOR ").append(plainSelect.getOptimizeFor().getRowCount()).append(" ROWS");
        }
        if (plainSelect.getForXmlPath() != null) {
            buffer.append(" FOR XML PATH(").append(plainSelect.getForXmlPath()).append(")");
        }
        if (plainSelect.isUseBrackets()) {
            buffer.append(")");
        }
    }

    /**
     * Prints the part's toString and a trailing space; nothing is printed for null.
     */
    private void appendIfPresent(Object part) {
        if (part != null) {
            buffer.append(part).append(" ");
        }
    }

    /**
     * Prints items separated by ", " with no trailing separator; each item goes through this
     * visitor.
     */
    private void appendSelectItems(Iterator<SelectItem> iter) {
        while (iter.hasNext()) {
            iter.next().accept(this);
            if (iter.hasNext()) {
                buffer.append(", ");
            }
        }
    }

    @Override
    public void visit(Table table) {
        // The base class prints the table first, so the hook appends after name and alias: for
        // FROM sch.t1 x the hook gets "sch.t1" and "x".
        super.visit(table);
        Alias alias = table.getAlias();
        acceptTable(buffer, table, table.getFullyQualifiedName(), alias != null ? alias.getName() : null);
    }

    @Override
    public void deparseJoin(Join join) {
        // A simple join is the comma form FROM a, b and prints no JOIN keyword.
        if (join.isSimple()) {
            buffer.append(join.isOuter() ? ", OUTER " : ", ");
        } else {
            // Only the first matching kind prints, then at most one of OUTER, INNER or SEMI: a
            // left outer join prints LEFT OUTER JOIN.
            if (join.isRight()) {
                buffer.append(" RIGHT");
            } else if (join.isNatural()) {
                buffer.append(" NATURAL");
            } else if (join.isFull()) {
                buffer.append(" FULL");
            } else if (join.isLeft()) {
                buffer.append(" LEFT");
            } else if (join.isCross()) {
                buffer.append(" CROSS");
            }
            if (join.isOuter()) {
                buffer.append(" OUTER");
            } else if (join.isInner()) {
                buffer.append(" INNER");
            } else if (join.isSemi()) {
                buffer.append(" SEMI");
            }
            buffer.append(join.isStraight() ? " STRAIGHT_JOIN " : join.isApply() ? " APPLY " : " JOIN ");
        }
        // The joined table is printed before its ON clause, so acceptTable for it runs before
        // acceptJoin.
        join.getRightItem().accept(this);
        if (join.isWindowJoin()) {
            buffer.append(" WITHIN ").append(join.getJoinWindow());
        }
        if (join.getOnExpression() != null) {
            buffer.append(" ON (");
            join.getOnExpression().accept(getExpressionVisitor());
            buffer.append(")");
        }
        // Runs for every join, including comma joins and joins with USING, and before any USING
        // list.
        acceptJoin(buffer, join);
        if (join.getUsingColumns() != null) {
            buffer.append(" USING (");
            for (Iterator<Column> iter = join.getUsingColumns().iterator(); iter.hasNext(); ) {
                // USING columns print through toString, not through this visitor.
                buffer.append(iter.next());
                if (iter.hasNext()) {
                    buffer.append(", ");
                }
            }
            buffer.append(")");
        }
    }

    /**
     * Called after a FROM or JOIN table is printed; alias is null when the table has none.
     */
    protected void acceptTable(StringBuilder buffer, Table table, String tableName, String alias) {
    }

    /**
     * Called where the WHERE clause ends (or would be), before CONNECT BY and GROUP BY.
     */
    protected void acceptWhere(StringBuilder buffer, PlainSelect plainSelect) {
    }

    /**
     * Called after a join's ON clause, whether or not the join has one.
     */
    protected void acceptJoin(StringBuilder buffer, Join join) {
    }

}
