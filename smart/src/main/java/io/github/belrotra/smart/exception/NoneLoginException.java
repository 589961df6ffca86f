/*
 * Unchecked exception for a missing login; the no-argument form uses a fixed prompt as its
 * message.
 */
package io.github.belrotra.smart.exception;

public class NoneLoginException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public NoneLoginException(){
		this("Login please!");
	}
	
	public NoneLoginException(String msg){
		super(msg);
	}
}
