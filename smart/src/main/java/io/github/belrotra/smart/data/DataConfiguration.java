/*
 * Wires the native SQL data layer as Spring beans, but only when a DataSource bean exists. Every
 * StatementInterceptor bean in the context is gathered into one Interceptors holder, and that
 * holder is handed to the statement builder. The builder, a query loader and a session context are
 * then injected into the NativeSqlDao implementation. The session context is looked up by the
 * qualifier name "cloudsmart-data.nativeSessionContext", so another bean definition must register
 * that name for the DAO bean to be created.
 */
package io.github.belrotra.smart.data;

import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.dao.impl.NativeSqlDaoImpl;
import io.github.belrotra.smart.data.interceptor.Interceptors;
import io.github.belrotra.smart.data.interceptor.StatementInterceptor;
import io.github.belrotra.smart.data.query.QueryLoader;
import io.github.belrotra.smart.data.query.QueryLoaderImplementor;
import io.github.belrotra.smart.data.stmt.StatementBuilder;
import io.github.belrotra.smart.data.stmt.impl.StatementBuilderImplementor;
import io.github.belrotra.smart.data.support.NativeSessionContext;

import java.util.Collection;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 数据操作模块配置,提供 native sql dao, sql参数拦截器配置, 查询加载器等
 * */
@Configuration("cloudsmartDataConfiguration")
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@ConditionalOnBean(DataSource.class)
public class DataConfiguration {
	
	@Bean(name="cloudsmart-data.statementInterceptors")
	public Interceptors statementInterceptors(ApplicationContext context){
		// getBeansOfType returns an empty map when no interceptor beans are registered, so the
		// holder gets an empty collection in that case.
		Collection<StatementInterceptor> interceptors = context.getBeansOfType(StatementInterceptor.class).values();
		Interceptors result = new Interceptors();
		result.setInterceptors(interceptors);
		return result;
	}
	
	@Bean(name="cloudsmart-data.statementBuilder")
	public StatementBuilder statementBuilder(Interceptors interceptors){
		StatementBuilderImplementor builder = new StatementBuilderImplementor();
		builder.setInterceptors(interceptors);
		return builder;
	}
	
	/**
	 * The statement builder and query loader are chosen by the bean names declared in this class.
	 */
	@Bean(name="cloudsmart-data.nativeSqlDao")
	public NativeSqlDao nativeSqlDao(
			@Qualifier("cloudsmart-data.nativeSessionContext") NativeSessionContext<?, ?> nativeSessionContext, 
			@Qualifier("cloudsmart-data.statementBuilder") StatementBuilder statementBuilder, 
			@Qualifier("cloudsmart-data.queryLoader") QueryLoader queryLoader){
		NativeSqlDaoImpl dao = new NativeSqlDaoImpl();
		dao.setNativeSessionContext(nativeSessionContext);
		dao.setStatementBuilder(statementBuilder);
		dao.setQueryLoader(queryLoader);
		return dao;
	}
	
	@Bean(name="cloudsmart-data.queryLoader")
	public QueryLoader queryLoader(@Value("${cloudsmart-data.enableOfficeCodeCheck:}") String enableOfficeCodeCheck){
		QueryLoaderImplementor loader = new QueryLoaderImplementor();
		// Any value other than "false", compared without case, turns the check on, including the
		// empty default when the property is unset. For example, "FALSE" disables it, while "no"
		// or "" enables it.
		loader.setEnableOfficeCodeCheck(!"false".equalsIgnoreCase(enableOfficeCodeCheck));
		return loader;
	}
	
}
