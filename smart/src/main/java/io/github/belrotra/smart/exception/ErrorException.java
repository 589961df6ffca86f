/*
 * Runtime exception carrying an arbitrary errors object plus a serializable code that defaults to
 * -1 and can be changed later. Its message is the errors' toString, or an empty string when errors
 * is null.
 */
package io.github.belrotra.smart.exception;

import java.io.Serializable;

public class ErrorException extends RuntimeException implements ErrorCoded{
	private static final long serialVersionUID = 1L;
	private Object errors;
	private Serializable code = -1;
	
	public ErrorException(Object errors) {
		this(-1, errors);
	}
	
	public ErrorException(Serializable code,Object errors){
		super(errors != null ? errors.toString() : "");
		this.errors = errors;
		this.code = code;
	}
	
	public Serializable getCode() {
		return code;
	}

	public void setCode(Serializable code) {
		this.code = code;
	}

	public Object getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return "ErrorException {code="+code+",errors=" + errors + "}";
	}
}
