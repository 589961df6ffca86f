/*
 * Declares one REST-facing operation that runs a scheduled job from an ExecutionInfo and returns
 * its ExecutionResult.
 */
package io.github.belrotra.smart.scheduling.rest;

import io.github.belrotra.smart.scheduling.SchedulerExecutionSupport;
import io.github.belrotra.smart.web.rest.BaseRest;

public interface JobExecutionRest extends BaseRest {

	SchedulerExecutionSupport.ExecutionResult exec(SchedulerExecutionSupport.ExecutionInfo info);
}
