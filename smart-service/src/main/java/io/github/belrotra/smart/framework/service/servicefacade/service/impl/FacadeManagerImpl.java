/*
 * Runs a registered service by name. It looks up the ServiceConfig in ServiceRegister and fetches
 * the manager bean by name. It pulls the named fields out of the JSON request body and converts
 * them to the method's parameter types. It then calls the method reflectively and turns the result
 * into a JSON value. Failures are unwrapped so callers see the service's own exception.
 */
package io.github.belrotra.smart.framework.service.servicefacade.service.impl;

import io.github.belrotra.smart.framework.core.exception.ApplicationException;
import io.github.belrotra.smart.framework.core.exception.SystemException;
import io.github.belrotra.smart.framework.core.util.ContextUtils;
import io.github.belrotra.smart.framework.core.util.JSONDataUtils;
import io.github.belrotra.smart.framework.service.base.impl.RootManagerImpl;
import io.github.belrotra.smart.framework.service.servicefacade.ServiceConfig;
import io.github.belrotra.smart.framework.service.servicefacade.ServiceRegister;
import io.github.belrotra.smart.framework.service.servicefacade.service.FacadeManager;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FacadeManagerImpl extends RootManagerImpl implements FacadeManager{

	@Autowired
	private ServiceRegister serviceRegister;

	
	public Object invokeService(String serviceName,String request) throws Throwable {
			
		try {
			Object result = doInvoke(serviceName,request);
			
			result = JSONDataUtils.buildJSONValue(result, false);			
			return result;

		} catch (Throwable e) {
			// Rethrows unchanged; doInvoke has already unwrapped and logged as needed.
			throw e;
			
		}
	}

	private Object doInvoke(String serviceName,String paramBody) throws Throwable {
		try{
			
			// The lookup uses the full name, including any @ServicePrefix.
			ServiceConfig service = serviceRegister.getService(serviceName);
			if (service == null) {
				throw new SystemException("Service "+ serviceName +" is not found");
			}
			
			// 得到实现类(function)的实例化对象
			Object bean = ContextUtils.getBean(service.getManagerName());
			Method beanMethod = service.getMethod();
			String paramNames[] = service.getParams();
			Class<?> interfaceClass = service.getInterfaceClass();
			if (beanMethod == null) {
				throw new SystemException("Service "+ serviceName +" is not found, or parameters not matched");
			}
			// paramBody must be JSON object text; otherwise the parse exception goes to the catch
			// block below.
			JSONObject jop = new JSONObject(paramBody);	
			JSONArray params = new JSONArray();
			if (paramNames != null) {
				// Values are added in paramNames order so they line up with the method parameters.
				// Example: names ["id","#user","name"] and request {"id":5} give [5, NULL], one
				// shorter than the name list because the # name is skipped.
				for (String param : paramNames) {
					// 以#号开头的参数不从请求中取值
					if (param == null || !param.startsWith("#")) {
						if(jop.has(param))
						{
							params.put(jop.get(param));
						}
						else
						{
							// A missing field still takes a NULL slot so later values keep their
							// positions.
							params.put(JSONObject.NULL);
						}
					}
				}
			}
			Object[] parameters;
			parameters = JSONDataUtils.parseParametersJSONArray(interfaceClass, beanMethod, params);
			System.out.println(service.getMethod());
			// An exception thrown by the service method arrives wrapped in
			// InvocationTargetException.
			return beanMethod.invoke(bean, parameters);
		}catch(Exception e){
			// 反射调用的异常需取出原始异常，其他异常原样抛出
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			// ApplicationException and SystemException are rethrown without logging; anything else
			// is logged with the full wrapper first.
			if( !(cause instanceof ApplicationException)  &&
					!(cause instanceof SystemException)	)
			{
				log.error("", e);
			}
			throw cause;
		}
	}
}
