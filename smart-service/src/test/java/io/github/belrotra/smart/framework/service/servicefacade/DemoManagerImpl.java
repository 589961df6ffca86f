/*
 * Transactional test implementation whose greet builds on repeat: greet("bob", 2) gets two copies
 * of "hi bob" and joins them as "hi bob, hi bob".
 */
package io.github.belrotra.smart.framework.service.servicefacade;

import io.github.belrotra.smart.framework.service.base.impl.RootManagerImpl;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DemoManagerImpl extends RootManagerImpl implements DemoManager {

	public String greet(String name, int times) {
		return String.join(", ", repeat("hi " + name, times));
	}

	public List<String> repeat(String text, int times) {
		// A negative times makes nCopies throw IllegalArgumentException; zero gives an empty list.
		return Collections.nCopies(times, text);
	}
}
