/*
 * Re-prints a parsed SELECT through SelectQueryDeParser and adds an office_code equality filter
 * for each table the config accepts. acceptTable registers accepted tables in the shared tables
 * list, keyed by alias plus a dot or by table name. acceptJoin moves the condition for the last
 * registered table into that join's ON clause. acceptWhere writes the remaining conditions into
 * WHERE and empties the list. visit keeps the registrations of a nested SELECT apart from those of
 * the enclosing one.
 */
package io.github.belrotra.smart.data.officecode;

import io.github.belrotra.smart.data.jsqlparser.SelectQueryDeParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;

public class OfficeCodeInjectionDeparser extends SelectQueryDeParser {

    private OfficeCodeInjectionConfig config;
    /**
     * 要注入的 office_code
     */
    private String officeCode;
    /**
     * Keys of tables still waiting for a condition at the current SELECT level. An alias key ends
     * in '.', which tells injectCondition not to add a second dot.
     */
    private List<String> tables = new ArrayList<>(3);

    public OfficeCodeInjectionDeparser(OfficeCodeInjectionConfig config, String officeCode) {
        this.config = config;
        this.officeCode = officeCode;
    }

    @Override
    public void visit(PlainSelect plainSelect) {
        // Tables collected by an outer SELECT are put aside while a nested SELECT is printed, so
        // each level only filters its own tables; each level saves into its own list.
        List<String> tmpList = new ArrayList<>(3);
        if (!tables.isEmpty()) {
            tmpList.clear();
            tmpList.addAll(tables);
            tables.clear();
        }
        super.visit(plainSelect);

        if (!tmpList.isEmpty()) {
            tables.clear();
            tables.addAll(tmpList);
            tmpList.clear();
        }
    }

    @Override
    protected void acceptTable(StringBuilder buffer, Table table, String tableName, String alias) {
        // Quoted names are passed as written because canInject strips and lower-cases them itself;
        // other names are lower-cased here. For FROM T_ORDER o the key is "o.", and a key already
        // in the list is ignored.
        String name = tableName.charAt(0) == '"' || tableName.charAt(0) == '`' ? tableName : tableName.toLowerCase();
        if (alias != null) {
            String aName = alias.concat(".");
            if (tables.contains(aName)) {
                return;
            }
            if (config.canInject(name)) {
                tables.add(aName);
            }
        } else if (!tables.contains(name) && config.canInject(name)) {
            tables.add(name);
        }

    }

    @Override
    protected void acceptWhere(StringBuilder buffer, PlainSelect plainSelect) {
        if (!tables.isEmpty()) {
            // injectCondition opens with '(', so an existing WHERE gets ' AND(...)' appended. With
            // tables ["o.", "t_user"] and no WHERE the output is ' WHERE (o.office_code = 'X') AND
            // (t_user.office_code = 'X')'.
            if (plainSelect.getWhere() == null) {
                buffer.append(" WHERE ");
            } else {
                buffer.append(" AND");
            }
            Iterator<String> it = tables.iterator();
            while (it.hasNext()) {
                injectCondition(buffer, it.next(), false);
                if (it.hasNext()) {
                    buffer.append(" AND ");
                }
            }
            // Cleared so an enclosing SELECT does not print these conditions again.
            tables.clear();
        }
    }

    @Override
    protected void acceptJoin(StringBuilder buffer, Join join) {
        // 被 join 的表是最后登记的表时, 把条件加到 ON 子句中
        if (!tables.isEmpty() && (join.getRightItem() instanceof Table)) {
            String joinName = getName((Table) join.getRightItem());
            if (joinName.equals(tables.get(tables.size() - 1))) {
                Expression expr = join.getOnExpression();
                if (expr != null) {
                    // Removed so acceptWhere does not add the same condition a second time. A join
                    // without ON leaves its table for WHERE.
                    String name = tables.remove(tables.size() - 1);
                    injectCondition(buffer, name, true);
                }
            }
        }
    }

    /**
     * Builds the same key form that acceptTable stores, so the comparison with the last registered
     * key can match.
     */
    private String getName(Table table) {
        Alias alias = table.getAlias();
        if (alias != null) {
            return alias.getName().concat(".");
        } else {
            return table.getFullyQualifiedName().toLowerCase();
        }
    }

    /**
     * 注入 office_code 条件
     */
    private void injectCondition(StringBuilder buffer, String name, boolean startAnd) {
        if (startAnd) {
            buffer.append(" AND");
        }
        buffer.append('(');
        if (name.charAt(name.length() - 1) == '.') {
            buffer.append(name);
        } else {
            buffer.append(name).append('.');
        }
        // Single quotes in the office code are doubled, so O'K is written as 'O''K' and stays one
        // SQL literal.
        buffer.append("office_code = '")
                .append(officeCode == null ? null : officeCode.replace("'", "''"))
                .append("')");
    }

}
