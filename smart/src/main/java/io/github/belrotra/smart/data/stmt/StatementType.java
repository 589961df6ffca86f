/*
 * Kinds of statement. The builder runs interceptors only for SELECT.
 */
package io.github.belrotra.smart.data.stmt;

public enum StatementType {

	SELECT, INSERT, UPDATE, DELETE, EXEC, DDL
	
}
