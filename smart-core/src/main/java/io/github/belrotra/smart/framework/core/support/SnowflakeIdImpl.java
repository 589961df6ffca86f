/*
 * Generates increasing 64-bit ids from the current millisecond, a configured worker number and a
 * counter within the millisecond. nextId is synchronized, so lastTimestamp and sequence are shared
 * state updated under the instance lock.
 */
package io.github.belrotra.smart.framework.core.support;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DESCRIPTION: 雪花算法id：41位毫秒时间戳（自2020-01-01起）+ 10位机器号（snowflake.worker-id）+ 12位毫秒内序号
 */

@Component
public class SnowflakeIdImpl implements SnowflakeId {

    private static final long EPOCH = 1577836800000L;

    @Value("${snowflake.worker-id:0}")
    private long workerId;

    private long lastTimestamp = -1L;

    private long sequence = 0L;

    @Override
    public synchronized Long nextId() {
        // 时钟回拨时沿用上次的时间戳，保证id递增
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            // The mask wraps the counter from 4095 back to 0, and that 0 is the signal that this
            // millisecond is used up.
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                // 本毫秒内序号用尽，等到下一毫秒
                while ((timestamp = System.currentTimeMillis()) <= lastTimestamp) {
                    Thread.yield();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // Time sits above bit 22, the worker in bits 12 to 21 and the counter below; for example,
        // worker 3 with counter 5 gives low bits 3<<12|5 = 12293.
        return ((timestamp - EPOCH) << 22) | ((workerId & 0x3FF) << 12) | sequence;
    }
}
