/*
 * XML language driver whose only change is the parameter handler: StatementContextParameterHandler
 * binds each statement's parameters.
 */
package io.github.belrotra.smart.mybatis.support;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.scripting.LanguageDriver;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;

public class StatementContextLanguageDriver extends XMLLanguageDriver {
	/**
	 * Shared instance for configurations that reference the driver object directly.
	 */
	public final static LanguageDriver LANG_DRIVER = new StatementContextLanguageDriver();
	@Override
	public ParameterHandler createParameterHandler(
			MappedStatement mappedStatement,
			Object parameterObject,
			BoundSql boundSql){
		return new StatementContextParameterHandler(
				mappedStatement,
				parameterObject,
				boundSql);
	}
}
