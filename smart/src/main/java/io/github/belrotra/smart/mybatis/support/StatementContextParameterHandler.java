/*
 * Supplies JDBC parameters for statements whose parameter object gives a StatementContext holding
 * a ParsedStatement. The constructor reads that ParsedStatement from the context attribute named
 * by its simple class name, which is where StatementContextSqlSource.getBoundSql stores it.
 * setParameters then binds its parameters and applies its fetch size and timeout. When no
 * ParsedStatement was found, the standard MyBatis binding runs instead.
 */
package io.github.belrotra.smart.mybatis.support;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedStatement;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.sql.PreparedStatement;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.type.TypeException;

public class StatementContextParameterHandler extends DefaultParameterHandler {

	private ParsedStatement parsedStatement;

	public StatementContextParameterHandler(MappedStatement mappedStatement, Object parameterObject,
											BoundSql boundSql) {
		super(mappedStatement, parameterObject, boundSql);
		// When the parameter object gives no StatementContext, parsedStatement stays null and
		// setParameters falls back to the default binding.
		StatementContext statementContext = BeanUtils.of(parameterObject, StatementContext.class);
		if (statementContext != null) {
			parsedStatement = BeanUtils.of(statementContext.getAttribute(ParsedStatement.class.getSimpleName()), ParsedStatement.class);
		}
	}

	@Override
	public void setParameters(PreparedStatement ps) {
		if (parsedStatement == null) {
			super.setParameters(ps);
		} else {
			List<Parameter> parameters = parsedStatement.getParameters();
			try {
				QueryUtils.prepareParameter(parameters, ps);
				// A fetch size of 0 or less leaves the driver default. A negative timeout leaves
				// the query timeout untouched, while 0 is still passed on.
				int fs = parsedStatement.getFetchSize();
				int timeout = parsedStatement.getTimeout();
				if (fs > 0) {
					ps.setFetchSize(fs);
				}
				if (timeout > -1) {
					ps.setQueryTimeout(timeout);
				}
			} catch (Exception ex) {
				// Any failure, including a SQLException from the driver, is rethrown as a MyBatis
				// TypeException.
				throw new TypeException("Could not set parameters", ex);
			}
		}
	}

}
