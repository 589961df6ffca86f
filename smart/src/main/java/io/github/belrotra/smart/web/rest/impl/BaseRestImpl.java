/*
 * Base for rest service implementations: each instance gets an SLF4J logger named after its
 * runtime subclass, through log or getLogger.
 */
package io.github.belrotra.smart.web.rest.impl;

import io.github.belrotra.smart.web.rest.BaseRest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rest服务实现基础类<br>
 * 
 *
 */
public abstract class BaseRestImpl implements BaseRest {

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	protected Logger getLogger(){
		return log;
	}
	
}
