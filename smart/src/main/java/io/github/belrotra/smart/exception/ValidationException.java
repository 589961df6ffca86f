/*
 * Runtime exception holding field-keyed validation messages in an Errors object, with a
 * serializable code defaulting to -1, and accessors matching ErrorsException. No constructor
 * passes a message to RuntimeException and getMessage is not overridden, so getMessage returns
 * null; callers read the entries through getErrors, getMessages or getError.
 */
package io.github.belrotra.smart.exception;

import io.github.belrotra.smart.model.Errors;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ValidationException extends RuntimeException implements ErrorCoded{
	private static final long serialVersionUID = 1L;

	private Errors errors = new Errors();
	
	private Serializable code = -1;
	
	public ValidationException(){
	}
	
	public ValidationException(Map<Serializable, String> errors){
		this.errors.putAll(errors);
	}
	
	public ValidationException(String field, String message){
		this.addError(field, message);
	}
	
	public void addError(Serializable prop,String message){
		this.errors.put(prop, message);
	}
	
	public String getError(Serializable field){
		return errors.get(field);
	}
	
	/**
	 * Returns a LinkedHashMap copy, so edits to the result leave the exception's own errors
	 * unchanged.
	 */
	public Map<Serializable, String> getErrors(){
		return new LinkedHashMap<Serializable, String>(errors);
	}
	
	public List<String> getMessages(){
		List<String> messages = new LinkedList<String>();
		for(String message : errors.values()){
			messages.add(message);
		}
		
		return messages;
	}
	
	public boolean hasError(){
		return !this.errors.isEmpty();
	}

	@Override
	public Serializable getCode() {
		return code;
	}

	public void setCode(Serializable code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return "ErrorException {code="+code+",errors=" + errors + "}";
	}
	
	
}
