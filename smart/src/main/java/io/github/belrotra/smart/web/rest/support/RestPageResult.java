/*
 * Wraps a PageResultModel as the data of a RestResult; the list and list-plus-PageInfo
 * constructors build the model and chain to the model constructor, while the no-argument
 * constructor leaves data null.
 */
package io.github.belrotra.smart.web.rest.support;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.PageResultModel;

import java.util.List;

/**
 * rest的分页结构
 * 
 *
 */
public class RestPageResult<T> extends RestResult<PageResultModel<T>>{

    public RestPageResult(){}
    
    public RestPageResult(List<T> data) {
    	this(new PageResultModel<T>(data));
    }
    
    public RestPageResult(List<T> dataList, PageInfo pageInfo) {
    	this(new PageResultModel<T>(dataList, pageInfo));
    }
    
    public RestPageResult(PageResultModel<T> model) {
    	super(model);
    }
}
