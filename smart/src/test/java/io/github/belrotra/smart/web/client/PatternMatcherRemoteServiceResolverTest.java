/*
 * Tests how PatternMatcherRemoteServiceResolver picks a service name for an interface: an exact
 * class-name match beats any prefix, and among prefixes or wildcard patterns the longest match
 * wins.
 */
package io.github.belrotra.smart.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PatternMatcherRemoteServiceResolverTest {

	@Test
	void anExactNameThenTheLongestPrefixOrPatternWins() {
		ClientInvocationContext context = new ClientInvocationContext();
		context.setRestInterface(RemoteServiceResolver.class);
		PatternMatcherRemoteServiceResolver resolver = new PatternMatcherRemoteServiceResolver();
		// Both prefixes match the interface's package; "long" wins by length.
		resolver.addServicePatterns("short", "io.github").addServicePatterns("long", "io.github.belrotra.smart.web.client");
		assertEquals("long", resolver.resolve(context));
		resolver.addServicePatterns("exact", RemoteServiceResolver.class.getName());
		assertEquals("exact", resolver.resolve(context));
		assertEquals("long", new PatternMatcherRemoteServiceResolver().addServicePatterns("short", "io.*")
				.addServicePatterns("long", "io.github.belrotra.smart.web.*").resolve(context));
	}
}
