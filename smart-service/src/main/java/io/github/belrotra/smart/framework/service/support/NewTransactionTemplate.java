/*
 * Transaction template that always opens a new transaction, optionally on a named data source
 * chosen through MultiDataSource.
 */
package io.github.belrotra.smart.framework.service.support;

import io.github.belrotra.smart.framework.core.util.ContextUtils;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class NewTransactionTemplate extends TransactionTemplate {
	public NewTransactionTemplate() {
		setTransactionManager((PlatformTransactionManager) ContextUtils
				.getBeanOfType(PlatformTransactionManager.class));
		// REQUIRES_NEW suspends any outer transaction, so this work commits or rolls back on its
		// own.
		setPropagationBehavior(PROPAGATION_REQUIRES_NEW);
	}

	public Object execute(String dataSourceName, TransactionCallback action)
			throws TransactionException {
		try {
			// The name must be set before execute, because the new transaction obtains its
			// connection, and so its routing, at start.
			MultiDataSource.useDataSource(dataSourceName);
			return this.execute(action);
		} finally {
			// 执行完毕清除数据源的配置，进行默认数据源配置
			MultiDataSource.useDefaultDataSource();
		}
	}
}
