/*
 * Turns the return values of methods that RestServiceRegistration marks as rest handlers into
 * views on the ModelAndViewContainer. ModelAndView values are left alone, View values become the
 * view, and File or Resource values become download views unless the request is a rest-client
 * request. RestResult and PageResultModel values are rendered directly as JSON, and any other
 * value is wrapped in a code/data map. Paged results lacking a PageInfo take the first one found
 * in the model and are flagged as paged for JsonView.
 */
package io.github.belrotra.smart.web.rest.support;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.PageResultModel;
import io.github.belrotra.smart.web.client.HttpClientArgumentResolver;
import io.github.belrotra.smart.web.view.JsonView;
import io.github.belrotra.smart.web.view.Views;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.MethodParameter;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.ui.ModelMap;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * RestReturnValueHandler 的作用是对rest返回的数据进行统一处理
 * 处理内容包括更新pageInfo的内容及body值的数据
 * 
 *
 */
public class RestReturnValueHandler implements HandlerMethodReturnValueHandler {
	
	@Override
	public boolean supportsReturnType(MethodParameter returnType) {
		//这里只针对Rest的返回是自定义的
		return RestServiceRegistration.isRestHandler(returnType.getMethod());
	}
	
	private static boolean isResourceValue(Object returnValue) {
		return (returnValue instanceof File || returnValue instanceof Resource);
	}
	
	@Override
	public void handleReturnValue(Object returnValue, @NonNull MethodParameter returnType, @NonNull ModelAndViewContainer mavContainer,
			@NonNull NativeWebRequest webRequest) throws Exception {
		boolean pageResult = false;//是否为分页结果内容
		if(returnValue instanceof ModelAndView) return;
		if(returnValue instanceof View) {//如果view类型为View直接赋值到返回结果
			mavContainer.setView(returnValue);
			return;
		} 
		// For rest-client requests a resource skips this branch and is wrapped as JSON data like
		// any other value.
		if(isResourceValue(returnValue) && !HttpClientArgumentResolver.isRestClientRequest(webRequest)){//如果存在输出资源
			String fileName;
			if(returnValue instanceof File) {
				fileName = ((File)returnValue).getName();
			}else {
				fileName = ((Resource)returnValue).getFilename();
			}
			View view = Views.download(fileName, returnValue);
			mavContainer.setView(view);
			return;
		}else if(returnValue instanceof RestResult || returnValue instanceof PageResultModel) {//是否已经是自定义的结果类型
			if(returnValue instanceof RestPageResult) {
				RestPageResult<?> rpr = (RestPageResult<?>)returnValue;
				PageResultModel<?> prm = rpr.getData();
				// Only a missing PageInfo is filled in; one the method set itself is kept.
				if(prm != null && prm.getPageInfo() == null) {
					prm.setPageInfo(getPageInfoTotal(mavContainer.getModel()));
				}
				pageResult = true;
			}else if(returnValue instanceof PageResultModel) { //判断返回值中否带有pagaInfo
				PageResultModel<Object> prm = (PageResultModel<Object>)returnValue;
				if(prm.getPageInfo() == null) {
					prm.setPageInfo(getPageInfoTotal(mavContainer.getModel()));
				}
				// A bare PageResultModel is wrapped in a RestPageResult with the default code 0,
				// so both paging paths render the same envelope.
				RestPageResult<Object> restResult = new RestPageResult<Object>();
				restResult.setData(prm);
				returnValue = restResult;
				pageResult = true;
			}
			mavContainer.setView(new JsonView(returnValue, pageResult));
			return;
		}
		Method method = returnType.getMethod();
		// Applies when the method returns a Collection and takes a PageInfo parameter; the first
		// PageInfo in the model, or null if there is none, is attached.
		if (method != null && isPageInfo(method)) {//如果这是一个pageInfo返回的接口
			PageInfo pageInfo = null;
			for (Map.Entry<String, Object> entry : mavContainer.getModel().entrySet()) {
				if (entry.getValue() instanceof PageInfo) {
					pageInfo = (PageInfo) entry.getValue();
					break;
				}
			}
			PageResultModel<Object> prm = new PageResultModel<Object>();
			// isPageInfo has checked that the return type is a Collection; one that is not a List
			// is copied into a list.
			prm.setDataList(returnValue == null || returnValue instanceof List ? (List<Object>) returnValue : new ArrayList<Object>((Collection<?>) returnValue));
			prm.setPageInfo(pageInfo);
			returnValue = prm;
			pageResult = true;
		}
		// Plain values get the envelope code 0 plus data, e.g. returning "ok" renders code 0 and
		// data ok.
		Map<String, Object> data = new HashMap<String, Object>(2);
		data.put("code", 0);
		data.put("data", returnValue);
		mavContainer.setView(new JsonView(data, pageResult));
	}

	/**
	 * 接口是否pageinfo返回类型
	 * 
	 * @param method
	 * @return
	 */
	public static boolean isPageInfo(Method method) {
		if (Collection.class.isAssignableFrom(method.getReturnType())) {
			Class<?>[] parameterTypes = method.getParameterTypes();
			// A Collection-returning method with no parameters cannot take a PageInfo, so it is
			// not treated as paged.
			if (parameterTypes == null || parameterTypes.length == 0)
				return false;
			for (Class<?> clazz : parameterTypes) {
				if (PageInfo.class.isAssignableFrom(clazz)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取modelMap里面的PageInfo
	 * 
	 * @param modelMap
	 * @return
	 */
	private PageInfo getPageInfoTotal(final ModelMap modelMap) {
		// Returns the first PageInfo value in the model's iteration order, or null when none is
		// present.
		for (Map.Entry<String, Object> entry : modelMap.entrySet()) {
			if (entry.getValue() instanceof PageInfo) {
				return (PageInfo) entry.getValue();
			}
		}
		return null;
	}
}
