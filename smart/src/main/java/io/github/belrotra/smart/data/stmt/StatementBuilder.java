/*
 * Turns a statement context into a parsed statement ready to execute.
 */
package io.github.belrotra.smart.data.stmt;

public interface StatementBuilder {
	
	ParsedStatement build( StatementContext sc );	
	int getTimeout();
	int getFetchSize();

}
