/*
 * Contract for looking up SQL text by a given name.
 */
package io.github.belrotra.smart.framework.service.base;

public interface SqlProvider {
	String fetchSql(String name);
}
