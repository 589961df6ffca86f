/*
 * Resolves query types of the form bean:beanName#methodName by calling a public method of that
 * Spring bean through reflection and wrapping its return value. tryGetBeanMethodInfo parses the
 * type, finds the bean and caches the pair. resolve then tries each public method of that name,
 * filling its arguments by parameter type from the QueryInfo. The first call that yields a
 * non-null result wins.
 */
package io.github.belrotra.smart.cq.resolver.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.resolver.AbstractQueryResolver;
import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * bean方法调用查询
 * queryType格式说明 bean:beanName#methodName
 * 以 bean: 开头
 * 
 */
public class BeanMethodInvokeQueryResolver extends AbstractQueryResolver {

	/**
	 * Types shorter than 5 chars are rejected. The "bean:" prefix is matched case-insensitively
	 * and is optional, and the text after it is the cache key. For example,
	 * "bean:userService#list" yields the key "userService#list", the bean "userService" and the
	 * method "list". Only characters before the first '#' form the bean name. After it, a second
	 * '#', a space or any char other than letters, digits, '_' and '$' clears the result, so the
	 * method returns null.
	 */
	public BeanMethodInfo tryGetBeanMethodInfo(QueryInfo queryInfo) {
		// queryType格式说明 bean:beanName#methodName
		// 以 bean: 开头
		BeanMethodInfo bmi = null;
		String temp = queryInfo.getQueryType();
		if(StringUtils.isEmpty(temp)) {
			return null;
		}
		if(temp.length()<5) {
			return null;
		}
		// isWhitespace
		if(temp.charAt(0)==' ' || temp.charAt(temp.length()-1)==' ') {
			temp = StringUtils.trimWhitespace(temp);
		}
		if(temp.regionMatches(true, 0, "bean:", 0, 5)) {
			temp = temp.substring(5);
		}
		// A cache hit skips parsing and the bean lookup.
		bmi = BeanUtils.of(cachedMap.get(temp), BeanMethodInfo.class);
		if(bmi!=null) {
			return bmi;
		}
		String bean = null;
		String method = null;
		StringBuilder sb = new StringBuilder(temp.length());
		for(char ch :temp.toCharArray()){
			if(ch==' '){
				sb.setLength(0);
				break;
			}
			if(ch=='#' && bean==null) {
				bean = sb.toString();
				sb.setLength(0);
			}else {
				boolean isAcceptChar = 
						ch>= '0' && ch<= '9' ||
						ch>= 'a' && ch<= 'z' ||
						ch>= 'A' && ch<= 'Z' ||
						ch == '_'|| ch=='$';
				if(isAcceptChar) {
					sb.append(ch);
				}else {
					sb.setLength(0);
					break;
				}
			}
		}
		// A missing method name or a failed bean lookup gives null. Only successful lookups are
		// cached, so unknown types are parsed again on every call.
		if(bean!=null&&sb.length()>0) {
			method = sb.toString();
			Object beanObj = null;
			 try {
				 beanObj = this.applicationContext.getBean(bean);
			}catch(Exception e) {
				
			}
			if(beanObj!=null) {
				bmi = new BeanMethodInfo();
				bmi.bean = beanObj;
				bmi.methodName = method;
			}
		}
		if(bmi!=null) {
			cachedMap.put(temp, bmi);
		}
		return bmi;
	}
	@Override
	public QueryResultData resolve(QueryInfo queryInfo) throws Exception {
		BeanMethodInfo bmi = tryGetBeanMethodInfo(queryInfo);
		if(bmi==null) {
			return null;
		}
		// Throws when the bean has no public method of that name. With one candidate, it is called
		// as the last one, so a signature that yields no usable arguments fails instead of
		// returning null.
		List<Method> methods = bmi.getMethods();
		if(methods.isEmpty()) {
			throw new IllegalStateException("method:"+bmi.methodName+" no be found!");
		}
		if(methods.size()==1) {
			return tryInvokeMethod(bmi.bean,methods.get(0), queryInfo,true);
		}
		// 重载的一种
		QueryResultData result = null;
		Iterator<Method> it = methods.iterator();
		while(it.hasNext()) {
			// Methods come in Class.getMethods order, which is unspecified. Only the final
			// overload is flagged last, so all-null arguments there raise an error instead of
			// ending with null.
			result = tryInvokeMethod(bmi.bean,it.next(), queryInfo, !it.hasNext());
			if(result!=null) {
				break;
			}
		}
		return result;
	}
	/**
	 * Arguments that are all null mean this overload does not fit: it returns null, or throws if
	 * it is the last candidate. When invoke fails, the exception's cause, when BeanUtils.of yields
	 * it as an Exception, is thrown in place of the wrapper, so callers see the method's own
	 * error.
	 */
	private QueryResultData tryInvokeMethod(Object bean, Method method, QueryInfo queryInfo,boolean last) throws Exception{
		// 生成 parameter[] TODO:方法可有自定义参数，但是不能判断自定义参数是否为null
		Object[] params = getInvokeParameters(method.getGenericParameterTypes(), method.getParameterTypes(),queryInfo);
		boolean noParams = isNullOrEmptyParams(params);
		if(last && noParams) {
			throw new IllegalStateException("method:"+method.getName()+" no be found!");
		}
		if(noParams) {
			return null;
		}
		try {
			Object value = method.invoke(bean, params);
			return processReturnValue(value,queryInfo.getPageInfo());
		}catch(Exception ex) {
			Exception error = BeanUtils.of(ex.getCause(), Exception.class);
			if(error==null) {
				error = ex;
			}
			throw error;
		}
	}
	private boolean isNullOrEmptyParams(Object[] params) {
		boolean empty = true;
		if(params!=null) {
			for(Object param : params) {
				if(param!=null) {
					empty = false;
					break;
				}
			}
		}
		return empty;
	}
	/**
	 * Each parameter is filled by the first matching rule: a type that can hold the QueryInfo gets
	 * the QueryInfo itself, PageInfo gets the page, exactly String gets the order-by, and
	 * List<QueryField> gets the query fields. Anything else is null. For example, list(PageInfo p,
	 * String order) receives the page and the order-by, and counts as unmatched if both are null.
	 * A parameter of type Object takes the QueryInfo, because the first check matches it.
	 */
	private Object[] getInvokeParameters(Type[] paramTypes, Class<?>[] paramClasses,QueryInfo queryInfo) {
		if(paramTypes==null) {
			return new Object[0];
		}
		Object[] params = new Object[paramTypes.length];
		if(params.length==0) {
			return params;
		}
		for(int i=0;i<params.length;i++) {
			Class<?> clazz = paramClasses[i];
			if(clazz.isAssignableFrom(queryInfo.getClass())) {
				params[i] = queryInfo;
			}else if(clazz.isAssignableFrom(PageInfo.class)) {
				params[i] = queryInfo.getPageInfo();
			}else if(clazz==String.class) {
				params[i] = queryInfo.getOrderBy();
			}else if(List.class.isAssignableFrom(clazz)) {
				ParameterizedType pt = (ParameterizedType)paramTypes[i];
				Type[] types = pt.getActualTypeArguments();
				if(types!=null) {
					if(QueryField.class.equals(types[0])) {
						params[i] = queryInfo.getQueryFields();
						continue;
					}
				}
			}
		}
		return params;
	}
	/**
	 * A returned QueryResultData is used as is, a List becomes its data list, and any other value
	 * yields empty data. The request's page info is filled in only when the result has none.
	 */
	private QueryResultData processReturnValue(Object returnValue, PageInfo pageInfo) {
		QueryResultData data=BeanUtils.of(returnValue, QueryResultData.class);
		if(data==null) {
			data= new QueryResultData();
			if(returnValue instanceof List) {
				data.setDataList((List)returnValue);
			}
		}
		// 当前未设置 分页信息
		if(data.getPageInfo()==null) {
			data.setPageInfo(pageInfo);
		}
		return data;
	}
	/**
	 * getMethods reads the user class, which ClassUtils.getUserClass takes past a generated proxy
	 * subclass, so the bean's own public methods, inherited ones included, are matched by name.
	 */
	private class BeanMethodInfo{
		public Object bean;
		public String methodName;
		
		List<Method> getMethods() throws Exception{
			Class<?> clazz=ClassUtils.getUserClass(bean);
			Method[] methods=clazz.getMethods();
			List<Method> list = new ArrayList<>(1);
			for(Method method : methods) {
				if(methodName.equals(method.getName())) {
					list.add(method);
				}
			}
			return list;
		}
		
	}
}
