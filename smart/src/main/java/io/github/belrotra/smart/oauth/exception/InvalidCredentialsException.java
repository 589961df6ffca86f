/*
 * Unchecked exception for rejected login credentials, exposing a caller-chosen error code through
 * ErrorCoded.
 */
package io.github.belrotra.smart.oauth.exception;

import io.github.belrotra.smart.exception.ErrorCoded;

import java.io.Serializable;

/**
 * 无效登陆凭证异常
 */
public class InvalidCredentialsException extends IllegalStateException implements ErrorCoded{

	private Serializable code = -11;
	
	/**
	 * The no-argument form uses code -10 and the fixed message saying the username or password is
	 * wrong.
	 */
	public InvalidCredentialsException(){
		this(-10,"用户名或密码错误");
	}
	
	public InvalidCredentialsException(Serializable code ,String message) {
		super(message);
		this.code = code;
	}

	@Override
	public Serializable getCode() {
		return this.code;
	}
}
