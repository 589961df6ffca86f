/*
 * Unchecked exception for configuration or runtime-environment errors, carrying a message and
 * optionally a cause, so the methods it passes through need no throws clause.
 */
package io.github.belrotra.smart.framework.core.exception;

/**
 * DESCRIPTION: 系统异常，表示配置或运行环境的错误
 */

public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SystemException(String message) {
        super(message);
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
