/*
 * Runs callbacks inside a Spring transaction by driving the transaction aspect machinery directly
 * rather than through a proxy. The transaction manager is found from the application context or
 * set explicitly, and attributes are passed on each call. The static accessor exposes the manager
 * of the current thread's transaction to other data classes.
 */
package io.github.belrotra.smart.data.support;

import io.github.belrotra.smart.context.Context;

import java.lang.reflect.Method;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.util.Assert;

public class TransactionTemplateSupport extends TransactionAspectSupport {

	/**
	 * Gives no attribute for any method; every execute call supplies its attribute itself.
	 */
	private static class EmptyTransactionAttributeSource implements TransactionAttributeSource {

		@Override
		public TransactionAttribute getTransactionAttribute(Method method, Class<?> targetClass) {
			return null;
		}

	}

	public TransactionTemplateSupport() {
		// The transaction manager comes from the application context.
		setBeanFactory(Context.getApplicationContext());
		setTransactionAttributeSource(new EmptyTransactionAttributeSource());
	}

	public TransactionTemplateSupport(PlatformTransactionManager transactionManager) {
		setTransactionManager(transactionManager);
		setTransactionAttributeSource(new EmptyTransactionAttributeSource());
	}

	public <T> T execute(TransactionCallback<T> action) {
		// Default attribute: required propagation, rolling back on runtime exceptions and errors.
		return execute(new DefaultTransactionAttribute(), action);
	}

	public <T> T execute(String transactionManager, TransactionCallback<T> action) {
		DefaultTransactionAttribute attr = new DefaultTransactionAttribute();
		// The qualifier names the transaction manager bean, resolved from the bean factory by
		// determineTransactionManager.
		attr.setQualifier(transactionManager);
		return execute(attr, action);
	}

	public <T> T execute(TransactionAttribute txAttr, TransactionCallback<T> action) {
		Assert.notNull(action, "TransactionCallback action can't be null!");
		// Serves as the transaction name when the attribute has none, e.g.
		// "TransactionTemplateSupport:123:456".
		String joinpointIdentification = new StringBuilder("TransactionTemplateSupport:").append(this.hashCode() + "")
				.append(":").append(action.hashCode() + "").toString();

		PlatformTransactionManager tm = (PlatformTransactionManager) determineTransactionManager(txAttr);
		TransactionAspectSupport.TransactionInfo txInfo = createTransactionIfNecessary(tm, txAttr,
				joinpointIdentification);
		T retVal = null;
		try {
			// The callback gets the real transaction status, so marking it rollback-only rolls the
			// transaction back at commit.
			retVal = action.doInTransaction(txInfo.getTransactionStatus());
		} catch (Throwable ex) {
			// target invocation exception
			completeTransactionAfterThrowing(txInfo, ex);
			// A checked exception still leads to commit under the default attribute; the original
			// exception is rethrown after that decision.
			throw ex;
		} finally {
			// Restores the previous thread-bound transaction info even on failure, before the
			// commit below runs.
			cleanupTransactionInfo(txInfo);
		}
		// Reached only after a normal return, so commit never follows a failed callback.
		commitTransactionAfterReturning(txInfo);
		return retVal;
	}

	public static PlatformTransactionManager getPlatformTransactionManager() {
		// Null outside any transaction started through the transaction aspect support on this
		// thread; in nested calls, this is the innermost manager.
		TransactionInfo ti = TransactionAspectSupport.currentTransactionInfo();
		if (ti != null) {
			return ti.getTransactionManager();
		}
		return null;
	}
}
