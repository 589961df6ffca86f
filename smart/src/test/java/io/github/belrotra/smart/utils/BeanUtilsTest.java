/*
 * Tests BeanUtils.ifnull and convert. ifnull returns the first argument that is neither null nor
 * empty text, and otherwise the last argument as it is. convert handles text to and from dates,
 * number text to a primitive type, a map to a bean, and failure with a default.
 */
package io.github.belrotra.smart.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.belrotra.smart.model.UserSessionModel;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class BeanUtilsTest {

	@Test
	void ifnullSkipsNullAndEmptyTextButFallsBackToTheLastValue() {
		assertEquals("svc", BeanUtils.ifnull("", null, "svc"));
		assertEquals("", BeanUtils.ifnull(null, ""));
		assertNull(BeanUtils.ifnull("", (String) null));
	}

	@Test
	void convertHandlesTextDatesMapsAndFailures() throws Exception {
		Date date = BeanUtils.convert("2024-01-31 13:05:09", Date.class);
		assertEquals(DateUtils.parse("2024-01-31 13:05:09"), date);
		assertEquals("2024-01-31 13:05:09", BeanUtils.convert(date, String.class));
		assertEquals(Integer.valueOf(5), BeanUtils.convert("5", int.class));
		UserSessionModel user = BeanUtils.convert(Collections.singletonMap("userId", "7"), UserSessionModel.class);
		assertEquals(Long.valueOf(7), user.getUserId());
		// "x.y" cannot be parsed as a Double, so the default 0.0 is returned.
		assertEquals(Double.valueOf(0.0), BeanUtils.convert("x.y", 0.0, Double.class));
	}
}
