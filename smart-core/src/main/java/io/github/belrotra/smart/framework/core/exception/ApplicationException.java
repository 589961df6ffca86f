/*
 * Unchecked exception for expected business errors, carrying a message and optionally a cause; the
 * DAO tests expect it when a query or insert cannot proceed.
 */
package io.github.belrotra.smart.framework.core.exception;

/**
 * DESCRIPTION: 业务异常，表示预期内的业务错误
 */

public class ApplicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
