/*
 * Tests three web helpers separately: a current-user delegate used outside any request, the REST
 * return-value handler turning a Set into a paged response when the model holds a PageInfo, and
 * MultipartBuilder producing a body that commons-fileupload parses part by part.
 */
package io.github.belrotra.smart.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.model.UserSessionModel;
import io.github.belrotra.smart.web.rest.support.RestReturnValueHandler;
import io.github.belrotra.smart.web.utils.MultipartBuilder;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.junit.jupiter.api.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.View;

class WebSupportTest {

	/**
	 * Only its signature is used, to give the handler a MethodParameter whose return type is a Set
	 * and whose argument is a PageInfo.
	 */
	interface TagRest {
		Set<String> tags(PageInfo pageInfo);
	}

	@Test
	void aUserSetOutsideARequestIsTheCurrentUser() {
		RequestContextCurrentUserDelegate delegate = new RequestContextCurrentUserDelegate();
		UserSessionModel user = new UserSessionModel();
		user.setUserCode("U1");
		// With no request bound, the user set here must still be returned; cleanCurrentUser in
		// finally keeps it from remaining for later tests.
		delegate.setCurrentUser(user);
		try {
			assertSame(user, delegate.getCurrentUser());
			assertEquals("U1", delegate.getUserCode());
		} finally {
			delegate.cleanCurrentUser();
		}
	}

	@Test
	void aSetReturnedWithAPageInfoBecomesAPagedResult() throws Exception {
		ModelAndViewContainer mav = new ModelAndViewContainer();
		// The "pageInfo" attribute marks the call as paged; the handler leaves a View on the
		// container, which is rendered below to get the response.
		mav.addAttribute("pageInfo", new PageInfo(1, 10));
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Index -1 makes the MethodParameter describe the method's return value.
		new RestReturnValueHandler().handleReturnValue(new TreeSet<>(Arrays.asList("a", "b")),
				new MethodParameter(TagRest.class.getMethod("tags", PageInfo.class), -1), mav, new ServletWebRequest(request));
		MockHttpServletResponse response = new MockHttpServletResponse();
		((View) mav.getView()).render(null, request, response);
		// The TreeSet keeps "a" before "b", so the dataList order asserted next is fixed.
		assertEquals("1", response.getHeader("x-rest-page"));
		assertTrue(response.getContentAsString().contains("\"dataList\":[\"a\",\"b\"]"), response.getContentAsString());
	}

	@Test
	void multipartPartsWithAnEmptyBodyKeepTheFollowingParts() throws Exception {
		// An empty data part and an empty file part come before a non-empty one; the assertion
		// fails if an empty body shifts or swallows the next part's boundary.
		MultipartBuilder builder = new MultipartBuilder().addDataPart("note", "");
		builder.addBytesPart("file", "empty.txt", null, new byte[0]).addDataPart("name", "a");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setContentType(builder.getContentType());
		request.setContent(builder.getBytes());
		// Each field name is paired with its text value in order, so all three parts must be
		// parsed and only "name" has content.
		assertEquals(Arrays.asList("note=", "file=", "name=a"), new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)
				.stream().map(item -> item.getFieldName() + "=" + item.getString()).collect(Collectors.toList()));
	}
}
