package io.github.belrotra.smart.data.stmt;

import java.util.List;

/**
 * Context of a statement on one table, by table name and column names.
 */
public class SingleTableStatementContext extends StatementContext {

	private String tableName;

	/**
	 * The list is stored by reference, so the caller's later changes show through getColumns.
	 */
	private List<String> columns;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(List<String> columns) {
		this.columns = columns;
	}

}
