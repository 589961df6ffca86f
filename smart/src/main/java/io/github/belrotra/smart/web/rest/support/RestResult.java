/*
 * A standard rest response envelope of code, errors and data, with code 0 by default. Static
 * factories build error results either from a code and a message or from a Throwable, whose
 * exception type decides where code and errors are taken from. data() builds a success result.
 */
package io.github.belrotra.smart.web.rest.support;

import io.github.belrotra.smart.exception.ErrorCoded;
import io.github.belrotra.smart.exception.ErrorException;
import io.github.belrotra.smart.exception.ErrorsException;
import io.github.belrotra.smart.exception.ValidationException;
import io.github.belrotra.smart.utils.BeanUtils;

import java.io.Serializable;

/**
 * 标准化rest结构<br>
 * 
 *
 */
public class RestResult<T> implements Serializable{

    /**
     * 0 unless set; the error factories set other codes, and -1 when no code is given.
     */
    private Serializable code = 0;//代码
    private Object errors;//错误
    private T data;
    
    public RestResult() {}
    
    public RestResult(T data) {
    	this.data = data;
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

    public void setErrors(Object errors) {
        this.errors = errors;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
    
    public static RestResult<?> error(String errors){
    	// -1 is the default error code for message-only errors.
    	return error(-1,errors);
    }
    
    public static RestResult<?> error(Serializable code,String errors){
    	RestResult<?> result = new RestResult<>();
    	result.code = code;
    	result.errors = errors;
    	return result;
    }
    
    /**
     * 将Throwable转换为RestResult
     * eg：在rest调用中出现异常，进行异常捕获后将返回RestResult.error(Throwable)
     * @param ex
     * @return
     */
    public static RestResult<?> error(Throwable ex){
    	RestResult<?> result = new RestResult<>();
    	// The checks run in this order, so an exception of one of the first three types that also
    	// implements ErrorCoded has its errors object used rather than getMessage().
    	if(ex instanceof ErrorsException) {//如果异常类型为ErrorsException则采用提供的数据初始化
    		ErrorsException ee = (ErrorsException)ex;
    		result.setErrors(ee.getErrors());
    		result.setCode(ee.getCode());
    	} else if(ex instanceof ErrorException) {
    		ErrorException ee = (ErrorException)ex;
    		result.setErrors(ee.getErrors());
    		result.setCode(ee.getCode());
    	} else if(ex instanceof ValidationException) {
    		result.setErrors(((ValidationException)ex).getErrors());
    		result.setCode(((ValidationException)ex).getCode());
    	} else if(ex instanceof ErrorCoded) {
    		result.setErrors(ex.getMessage());
    		result.setCode(((ErrorCoded)ex).getCode());
    	} else {
    		// Unclassified exceptions report their cause if there is one, else themselves, with
    		// code -1; a null message falls back to toString(), e.g. a RuntimeException wrapping
    		// an exception with message x gives errors x.
    		Throwable throwable = BeanUtils.ifnull(ex.getCause(), ex);
        	result.setCode(-1);
        	result.setErrors(BeanUtils.ifnull(throwable.getMessage(), throwable.toString()));
    	}
    	return result;
    }
    
    public static <T> RestResult<T> data(T data){
    	RestResult<T> rr = new RestResult<T>();
    	rr.setData(data);
    	return rr;
    }
}
