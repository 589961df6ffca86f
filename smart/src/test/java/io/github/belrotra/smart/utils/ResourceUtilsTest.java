/*
 * Checks that ResourceUtils.getResources with an empty pattern lists every resource under the
 * package, including both the main class and this test class.
 */
package io.github.belrotra.smart.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;

class ResourceUtilsTest {

	@Test
	void anEmptyPatternFindsEveryResourceUnderThePackages() {
		List<Resource> resources = ResourceUtils.getResources("io.github.belrotra.smart.utils", "");
		assertTrue(resources.stream().anyMatch(res -> "ResourceUtils.class".equals(res.getFilename())), resources.toString());
		assertTrue(resources.stream().anyMatch(res -> "ResourceUtilsTest.class".equals(res.getFilename())), resources.toString());
	}
}
