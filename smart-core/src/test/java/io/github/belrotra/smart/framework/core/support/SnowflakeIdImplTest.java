/*
 * Checks that ids keep rising over 10,000 calls on an instance built without Spring, so with
 * worker 0. That many calls can exhaust the 4,096 counter values of one millisecond and pass
 * through the wait branch.
 */
package io.github.belrotra.smart.framework.core.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SnowflakeIdImplTest {

	@Test
	void idsKeepRisingPastTheSequenceOfOneMillisecond() {
		SnowflakeId snowflake = new SnowflakeIdImpl();
		long last = snowflake.nextId();
		for (int i = 0; i < 10000; i++) {
			long next = snowflake.nextId();
			assertTrue(next > last);
			last = next;
		}
	}
}
