/*
 * Base class for manager beans that gives each subclass a logger named after its runtime class and
 * a helper to roll back the current transaction.
 */
package io.github.belrotra.smart.framework.service.base.impl;

import io.github.belrotra.smart.framework.service.base.RootManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

public class RootManagerImpl implements RootManager {

	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Works only inside a Spring-managed transaction; with none active, currentTransactionStatus
	 * throws instead of marking anything.
	 */
	protected void setRollbackOnly() {
		TransactionAspectSupport.currentTransactionStatus()
				.setRollbackOnly();
	}
}
