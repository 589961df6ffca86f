/*
 * Implements the job-execution REST contract by delegating every call to a
 * SchedulerExecutionSupport. That support object is built from the Spring ApplicationContext once
 * the context is injected, so exec only works after Spring has called setApplicationContext.
 */
package io.github.belrotra.smart.scheduling.rest.impl;

import io.github.belrotra.smart.scheduling.SchedulerExecutionSupport;
import io.github.belrotra.smart.scheduling.rest.JobExecutionRest;
import io.github.belrotra.smart.web.rest.impl.BaseRestImpl;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class JobExecutionRestImpl extends BaseRestImpl implements JobExecutionRest, ApplicationContextAware {
	
	/**
	 * Stays null until setApplicationContext runs, so an earlier call to exec would throw a
	 * NullPointerException.
	 */
	private SchedulerExecutionSupport execution;

	@Override
	public SchedulerExecutionSupport.ExecutionResult exec(SchedulerExecutionSupport.ExecutionInfo info) {	
		return execution.exec(info);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// A new support instance is created for each injected context rather than looked up as a
		// bean.
		this.execution = new SchedulerExecutionSupport(applicationContext);
	}
}
