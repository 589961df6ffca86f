/*
 * Unchecked exception for an unrecognised row state; without an argument its message is a fixed
 * default.
 */
package io.github.belrotra.smart.exception;

public class RowStateException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public RowStateException(){
		this("unknown rowstate");
	}
	
	public RowStateException(String msg){
		super(msg);
	}
}
