/*
 * Spring MVC view that ignores the model and writes its stored value as JSON through
 * HttpUtils.outJson. It adds the x-rest-page header when built with the page-result flag; the
 * one-argument constructor leaves that flag false.
 */
package io.github.belrotra.smart.web.view;

import io.github.belrotra.smart.web.utils.HttpUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * 以JSON输出结果的View; 分页结果另加响应头 x-rest-page
 */
public class JsonView implements View {

	private Object returnValue;
	private boolean isPageResult;

	public JsonView(Object returnValue) {
		this(returnValue, false);
	}

	public JsonView(Object returnValue, boolean isPageResult) {
		this.returnValue = returnValue;
		this.isPageResult = isPageResult;
	}

	@Override
	public String getContentType() {
		return "application/json;charset=utf-8";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if(isPageResult) {
			// Set before the body is written, because headers added after the response is
			// committed are lost.
			response.setHeader("x-rest-page", "1");
		}
		HttpUtils.outJson(returnValue, request, response);
	}

}
