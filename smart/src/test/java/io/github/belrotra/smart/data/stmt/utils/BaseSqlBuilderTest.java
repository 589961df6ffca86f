/*
 * Checks the count query built from a select over an aliased table, with a join, an auto-added
 * equality and an explicit condition. The auto-added clause comes first in WHERE as a named
 * parameter, and the dialect quotes its column with backticks.
 */
package io.github.belrotra.smart.data.stmt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.belrotra.smart.data.dialect.SimpleDialect;

import org.junit.jupiter.api.Test;

class BaseSqlBuilderTest {

	@Test
	void selectAndCount() {
		BaseSqlBuilder.Select select = BaseSqlBuilder.select(new SimpleDialect("h2"), "t_order").alias("o")
				.join("join", "t_user u on u.id = o.user_id").condition("o.amount > 5");
		// a forced null value still gives an equality clause
		select.autoAdd("office_code", "officeCode", null, true);
		assertEquals("SELECT COUNT(*) FROM  `t_order` o join t_user u on u.id = o.user_id"
				+ " WHERE (`office_code`=:officeCode) AND (o.amount > 5)", select.buildSelectCount());
	}
}
