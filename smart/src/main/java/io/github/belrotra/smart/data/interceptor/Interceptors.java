/*
 * Holds statement interceptors sorted by Spring order and runs each one, in that order, against
 * the same invocation context.
 */
package io.github.belrotra.smart.data.interceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.core.OrderComparator;

public class Interceptors {

    /**
     * Starts empty, so canIntercept is false until a non-empty collection is set.
     */
    private List<StatementInterceptor> interceptors = Collections.emptyList();

    public void invoke(InvocationContext invoContext) {
        for (StatementInterceptor interceptor : interceptors) {
            interceptor.intercept(invoContext);
        }
    }

    public boolean canIntercept() {
        return interceptors != null && !interceptors.isEmpty();
    }


    public void setInterceptors(Collection<StatementInterceptor> interceptors) {
        if (interceptors != null) {
            // Copies the argument so later changes to it are not seen here; a null argument keeps
            // the current list.
            this.interceptors = new ArrayList<>(interceptors);
            OrderComparator.sort(this.interceptors);
        }
    }
}
