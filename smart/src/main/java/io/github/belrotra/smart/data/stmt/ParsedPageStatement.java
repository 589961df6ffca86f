/*
 * A parsed statement paired with a second parsed statement, which is built from the source
 * statement's count query.
 */
package io.github.belrotra.smart.data.stmt;

public interface ParsedPageStatement extends ParsedStatement{

	ParsedStatement getSelectCountStatement();
	
}
