/*
 * Turns a StatementContext parameter into BoundSql by running a StatementBuilder over it on every
 * call. The resulting ParsedStatement is stored back on the context so that
 * StatementContextParameterHandler can bind its values later. Parameter mappings are filled in
 * only when the configuration uses a session-scoped local cache. This puts each value into the
 * BoundSql's mappings and additional parameters, which MyBatis reads when it builds its local
 * cache key.
 */
package io.github.belrotra.smart.mybatis.support;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.ParsedStatement;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.data.stmt.StatementContext;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.type.ObjectTypeHandler;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class StatementContextSqlSource implements SqlSource {

	private Configuration configuration;

	private StatementBuilder statementBuilder;

	public StatementContextSqlSource(StatementBuilder statementBuilder, Configuration configuration) {
		this.configuration = configuration;
		this.statementBuilder = statementBuilder;
	}

	@Override
	public BoundSql getBoundSql(Object parameterObject) {
		StatementContext sc = BeanUtils.of(parameterObject, StatementContext.class);
		// A parameter that gives no StatementContext fails here with IllegalArgumentException.
		Assert.notNull(sc, "parameter Object must instanceof statement context");
		ParsedStatement ps = statementBuilder.build(sc);
		// This must happen before the parameter handler is constructed, because its constructor
		// reads this attribute.
		sc.setAttribute(ParsedStatement.class.getSimpleName(), ps);
		List<Parameter> parameters = ps.getParameters();
		BoundSql boundSql;
		// with a session-scoped local cache, expose the parameter values as indexed mappings
		if (configuration.getLocalCacheScope() == LocalCacheScope.SESSION
						&& !CollectionUtils.isEmpty(parameters)) {
			ObjectTypeHandler handler = new ObjectTypeHandler();
			List<ParameterMapping> pms = null;
			int len = parameters.size();
			pms = new ArrayList<>(len);
			for (int i = 0; i < len; i++) {
				// Mapping names are the positional index as a string, each using
				// ObjectTypeHandler. For example, three parameters give the names "0", "1" and
				// "2".
				ParameterMapping.Builder builder = new ParameterMapping.Builder(configuration, i + "", handler);
				pms.add(builder.build());
			}
			boundSql = new BoundSql(configuration, ps.getSQL(), pms, parameterObject);
			int i = 0;
			for (Parameter param : parameters) {
				// Values are keyed by the same index strings as the mappings above, so mapping "1"
				// resolves to the second parameter's value.
				boundSql.setAdditionalParameter(i + "", param.getValue());
				i++;
			}
		} else {
			// No mappings are exposed here, so binding depends on the ParsedStatement attribute
			// set above.
			boundSql = new BoundSql(configuration, ps.getSQL(), null, parameterObject);
		}
		return boundSql;
	}

}
