/*
 * Job bean the job test calls by name over HTTP; each run appends to runs, while fail always
 * throws.
 */
package com.mcbs.job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TestJob {

	public final List<String> runs = new ArrayList<>();

	public void run() {
		runs.add("run");
	}

	public void run(String param) {
		runs.add(param);
	}

	public void fail() {
		throw new IllegalStateException("job failed");
	}
}
