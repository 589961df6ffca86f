package io.github.belrotra.smart.data.stmt;

/**
 * Context of a statement given as SQL text.
 */
public class SQLStatementContext extends StatementContext {

	/**
	 * Held as given; nothing here parses or checks it.
	 */
	private String sql;

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

}
