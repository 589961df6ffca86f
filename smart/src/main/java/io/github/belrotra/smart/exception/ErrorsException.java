/*
 * Runtime exception that collects messages keyed by field or other serializable key in an Errors
 * object, with a code defaulting to -1. Entries can be added after construction through addError,
 * and getErrors hands out a LinkedHashMap copy, so edits to it don't reach the exception.
 */
package io.github.belrotra.smart.exception;

import io.github.belrotra.smart.model.Errors;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ErrorsException extends RuntimeException implements ErrorCoded{
	private static final long serialVersionUID = 1L;

	private Errors errors = new Errors();
	
	private Serializable code = -1;
	
	public ErrorsException(){
	}
	
	public ErrorsException(Map<Serializable, String> errors){
		super(errors != null ? errors.toString() : null);
		if(errors != null){
			this.errors.putAll(errors);
		}
	}
	
	public ErrorsException(String field, String message){
		super(message);
		this.addError(field, message);
	}
	
	public void addError(Serializable prop,String message){
		this.errors.put(prop, message);
	}
	
	public String getError(Serializable field){
		return errors.get(field);
	}
	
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
		return "{code="+code+",errors=" + errors + "}";
	}

	/**
	 * The message is rebuilt from the current entries joined by semicolons: errors for name and
	 * age read "name required;age too small". The text given to the superclass constructor is not
	 * what this returns.
	 */
	@Override
	public String getMessage() {
		return StringUtils.join(this.getMessages(),";");
	}
	
	
}
