/*
 * Spring configuration that is active only when a DataSource bean exists and the named
 * MybatisConfig class can be found. It is applied after DataSource auto-configuration, and it
 * imports MybatisConfig. It defines the MyBatis session context and a UniversalDao built on that
 * context and a statement builder. It also adds a customizer that puts MappedStatementInterceptor
 * into the MyBatis Configuration.
 */
package io.github.belrotra.smart.mybatis;

import io.github.belrotra.smart.cloudboot.mybatis.MybatisConfig;
import io.github.belrotra.smart.data.dao.UniversalDao;
import io.github.belrotra.smart.data.interceptor.Interceptors;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.mybatis.dao.MybatisUniversalDao;
import io.github.belrotra.smart.mybatis.support.MappedStatementInterceptor;
import io.github.belrotra.smart.mybatis.support.MybatisSessionContext;

import javax.sql.DataSource;

import org.mybatis.spring.boot.autoconfigure.ConfigurationCustomizer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration("cloudsmartMybatisDaoConfiguration")
@ConditionalOnBean(DataSource.class)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
// 以字符串形式指定类名, 匹配条件时不会直接加载该类
@ConditionalOnClass(name = "io.github.belrotra.smart.cloudboot.mybatis.MybatisConfig")
@Import(MybatisConfig.class)
public class MybatisDaoConfiguration {
	/**
	 * Both arguments are looked up by qualifier. The session context is the bean defined below,
	 * and the statement builder must be supplied by another configuration.
	 */
	@Bean(name = "myBatisDao")
	public UniversalDao myBatisDao(
			@Autowired @Qualifier("cloudsmart-data.nativeSessionContext") MybatisSessionContext nativeSessionContext,
			@Autowired @Qualifier("cloudsmart-data.statementBuilder") StatementBuilder statementBuilder){
		MybatisUniversalDao dao = new MybatisUniversalDao();
		dao.setNativeSessionContext(nativeSessionContext);
		dao.setStatementBuilder(statementBuilder);
		return dao;
	}

	@Bean(name = "cloudsmart-data.nativeSessionContext")
	public MybatisSessionContext nativeSessionContext() {
		return new MybatisSessionContext();
	}


	/**
	 * Every query and update that MyBatis runs passes through the added interceptor, which holds
	 * the Interceptors bean for SQL rewriting.
	 */
	@Bean(name = "cloudsmart-mybatis.configurationCustomizer")
	public ConfigurationCustomizer configurationCustomizer(Interceptors interceptors) {
		return new ConfigurationCustomizer() {
			@Override
			public void customize(org.apache.ibatis.session.Configuration configuration) {
				// 添加拦截器
				MappedStatementInterceptor mappedStatementInterceptor = new MappedStatementInterceptor();
				mappedStatementInterceptor.setInterceptors(interceptors);
				configuration.addInterceptor(mappedStatementInterceptor);
			}
		};
	}
}
