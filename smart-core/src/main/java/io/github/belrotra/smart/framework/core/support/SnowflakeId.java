package io.github.belrotra.smart.framework.core.support;

/**
 * DESCRIPTION: 分布式全局主键雪花id生成器
 */

public interface SnowflakeId {

    /**
     * 使用雪花算法生成下一个id
     * @return
     */
    public Long nextId();
}
