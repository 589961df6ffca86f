/*
 * Intercepts SELECT statements and rewrites their SQL so that tables accepted by the config get an
 * office_code filter. It parses the SQL with JSqlParser and prints it through
 * OfficeCodeInjectionDeparser. The office code comes from a per-transaction InjectionContext when
 * one sets it, otherwise from the current user. That context is bound under the key
 * "OfficeCodeInjection" through TransactionSynchronizationManager and carries an override office
 * code, a user code and a disable flag; it is unbound when the transaction completes. Statements
 * are left untouched when injection is disabled, when they look up by primary key, or when no
 * office code is found.
 */
package io.github.belrotra.smart.data.officecode;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.data.exception.QueryException;
import io.github.belrotra.smart.data.interceptor.InvocationContext;
import io.github.belrotra.smart.data.interceptor.StatementInterceptor;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.stmt.PersisterClassStatementContext;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.Map;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.Select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.StringUtils;

/**
 * 在 SQL 的执行上下文中动态的添加该 SQL 中涉及表的 office_code 过滤条件,
 * 只要该表名满足指定的模式, 就需要对其进行 office_code 注入
 */
public class OfficeCodeInjectionInterceptor implements StatementInterceptor {
    private static final Logger LOG = LoggerFactory.getLogger(OfficeCodeInjectionInterceptor.class);

    /**
     * Must be set before intercept handles a statement with a non-empty office code; both the
     * deparser and the failure check read it.
     */
    private OfficeCodeInjectionConfig config;

    public int getOrder() {
        return 0;
    }

    /**
     * True only when the first parameter is a Map or BaseModel whose first primary-key property is
     * non-null, so lookups by id skip the filter.
     */
    private boolean isByIdQuery(StatementContext sc) {
        if (sc instanceof PersisterClassStatementContext) {
            PersisterClassStatementContext pcs = (PersisterClassStatementContext) sc;
            Object[] params = pcs.getParameter();
            if (params != null && params.length > 0 &&
                    pcs.getPersisterClass() != null) {
                Object param = params[0];
                PersisterClass<?> pc = pcs.getPersisterClass();
                boolean isBean = param instanceof Map ||
                        param instanceof BaseModel;
                if (pc.getPrimaryKeys() != null && isBean) {
                    Map<String, Object> bm = BeanUtils.toMap(param);
                    return bm.get(pc.getPrimaryKeys().get(0).getProperty()) != null;
                }
            }
        }
        return false;
    }

    @Override
    public void intercept(InvocationContext invoContext) {
        if (!StatementType.SELECT.equals(invoContext.getStatementType())) {
            // 不是查询 SQL
            return;
        }

        if (isDisabled() || isByIdQuery(invoContext.getStatementContext())) {
            return;
        }

        String officeCode = getOfficeCode();

        if (!StringUtils.isEmpty(officeCode)) {
            try {
                Select select = (Select) CCJSqlParserUtil.parse(invoContext.getSql());
                OfficeCodeInjectionDeparser deparser = new OfficeCodeInjectionDeparser(config, officeCode);
                deparser.visit(select);
                invoContext.setSql(deparser.getBuffer().toString());
            } catch (Exception ex) {
                LOG.error(invoContext.getSql(), ex);
                // SQL that can't be filtered must not run unfiltered when it names an injected
                // table; names inside string literals don't count.
                for (String name : invoContext.getSql().replaceAll("'[^']*'", " ").split("[^\\w$.]+")) {
                    // Example: SELECT x FROM T_ORDER splits into SELECT, x, FROM and T_ORDER. If
                    // t_order matches an include pattern, the query aborts with QueryException;
                    // SQL that names no injected table runs as written.
                    if (!name.isEmpty() && config.canInject(name.toLowerCase())) {
                        throw new QueryException("office_code can't be injected into: " + invoContext.getSql(), ex);
                    }
                }
            }
        }
    }

    public void setConfig(OfficeCodeInjectionConfig config) {
        this.config = config;
    }

    /**
     * 获取当前事务中设置的 office code, 未设置时取当前用户的 office code
     */
    public static String getOfficeCode() {
        String officeCode = getTransactionOfficeCode();
        // An empty transaction value counts as unset, so the current user's office code is used.
        if (StringUtils.isEmpty(officeCode)) {
            officeCode = Context.currentUserDelegate().getOfficeCode();
        }
        return officeCode;
    }

    /**
     * Stored for the current transaction only; intercept never reads it.
     */
    public static void setTransactionUserCode(String userCode) {
        injectionContext().userCode = userCode;
    }

    public static String getTransactionUserCode() {
        InjectionContext ctx = tryGetInjectionContext();
        return ctx != null ? ctx.userCode : null;
    }

    public static void setTransactionOfficeCode(String officeCode) {
        injectionContext().officeCode = officeCode;
    }

    public static String getTransactionOfficeCode() {
        InjectionContext ctx = tryGetInjectionContext();
        return ctx != null ? ctx.officeCode : null;
    }

    public static boolean isDisabled() {
        InjectionContext ctx = tryGetInjectionContext();
        return ctx != null && ctx.disable;
    }

    public static void disable() {
        injectionContext().disable = true;
    }

    public static void enable() {
        injectionContext().disable = false;
    }

    /**
     * Never creates or binds a context; callers treat a null result as nothing set.
     */
    private static InjectionContext tryGetInjectionContext() {
        return BeanUtils.of(
                TransactionSynchronizationManager.getResource("OfficeCodeInjection"),
                InjectionContext.class);
    }

    /**
     * Created on the first write. registerSynchronization throws IllegalStateException when
     * transaction synchronization is not active, so the setters, disable and enable need an active
     * transaction.
     */
    private static InjectionContext injectionContext() {
        InjectionContext context = tryGetInjectionContext();
        if (context == null) {
            context = new InjectionContext();
            TransactionSynchronizationManager.bindResource("OfficeCodeInjection", context);
            TransactionSynchronizationManager.registerSynchronization(context);
        }
        return context;
    }

    private static class InjectionContext implements TransactionSynchronization {
        /**
         * 要注入的 office_code
         */
        private String officeCode;
        private String userCode;

        private boolean disable;

        @Override
        public void afterCompletion(int status) {
            // Unbinding after commit or rollback means the overrides and the disable flag last for
            // one transaction on this thread only.
            TransactionSynchronizationManager.unbindResourceIfPossible("OfficeCodeInjection");
        }
    }
}
