/*
 * Contract for choosing a remote service name from a client invocation context, ordered through
 * Ordered, plus a nested resolver that never resolves anything.
 */
package io.github.belrotra.smart.web.client;

import org.springframework.core.Ordered;

/**
 * 远程服务解析器, 提供程序化解析规则设置
 */
public interface RemoteServiceResolver extends Ordered {
    /**
     * 解析远程服务
     *
     * @param context 调用上下文
     * @return 远程服务名称, 无法解析时返回null
     */
    String resolve(ClientInvocationContext context);

    /**
     * Always returns null, with order 0.
     */
    class EmptyRemoteServiceResolver implements RemoteServiceResolver {
        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public String resolve(ClientInvocationContext context) {
            return null;
        }
    }
}
