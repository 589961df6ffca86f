/*
 * Unchecked exception for an invalid token, declared by authToken, exposing an error code through
 * ErrorCoded.
 */
package io.github.belrotra.smart.oauth.exception;

import io.github.belrotra.smart.exception.ErrorCoded;

import java.io.Serializable;

/**
 * 无效Token异常
 */
public class InvalidTokenException extends IllegalStateException implements ErrorCoded{

	private Serializable code = -10;
	
	/**
	 * The no-argument form uses code -10 and a message telling the user the session idled out and
	 * asking them to log out and sign in again.
	 */
	public InvalidTokenException() {
		this(-10,"闲置超时，请退出并重新登录!");
	}
	
	public InvalidTokenException(Serializable code ,String message) {
		super(message);
		this.code = code;
	}

	@Override
	public Serializable getCode() {
		return this.code;
	}
}
