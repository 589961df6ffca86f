/*
 * Unchecked query error: an IllegalStateException subtype offering the usual empty, message, cause
 * and message-plus-cause constructors.
 */
package io.github.belrotra.smart.data.exception;

/**
 * 查询错误
 *
 */
public class QueryException extends IllegalStateException {

    public QueryException() {
        super();
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryException(String s) {
        super(s);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
