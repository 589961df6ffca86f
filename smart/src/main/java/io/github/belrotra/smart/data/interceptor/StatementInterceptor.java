package io.github.belrotra.smart.data.interceptor;

import org.springframework.core.Ordered;

/**
 * Hook receiving an InvocationContext; its Ordered value sets when Interceptors runs it.
 */
public interface StatementInterceptor extends Ordered {

    void intercept(InvocationContext context);

}
