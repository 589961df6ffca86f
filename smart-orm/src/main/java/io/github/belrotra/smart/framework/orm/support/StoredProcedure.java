package io.github.belrotra.smart.framework.orm.support;

import javax.sql.DataSource;

/**
 * A stored procedure call on a data source; parameters are declared and the call is run through
 * Spring's StoredProcedure.
 */
public class StoredProcedure extends org.springframework.jdbc.object.StoredProcedure {

	/**
	 * Parameters must be declared before the first execute, which compiles the call.
	 */
	public StoredProcedure(DataSource dataSource, String name) {
		super(dataSource, name);
	}

}
