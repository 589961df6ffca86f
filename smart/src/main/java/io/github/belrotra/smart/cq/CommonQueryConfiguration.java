/*
 * Registers the common query beans: a query source, a REST entry point, a manager, the query
 * resolvers and the select-code providers. The class applies only when the named
 * CommonQueryManager class is on the classpath. It is ordered after DataSourceAutoConfiguration so
 * that the DataSource conditions below can see a data source defined there. The resolvers marked
 * with a DataSource condition, and the database select-code provider, are created only when a
 * DataSource bean exists. A registry post-processor adds a RestRemoteCommonQueryHandler only when
 * a web client adapter bean definition is present.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.cq.resolver.impl.BeanMethodInvokeQueryResolver;
import io.github.belrotra.smart.cq.resolver.impl.EntityModelQueryResolver;
import io.github.belrotra.smart.cq.resolver.impl.NamedQueryResolver;
import io.github.belrotra.smart.cq.resolver.impl.QueryConditionResolver;
import io.github.belrotra.smart.cq.resolver.impl.QueryDataProviderResolver;
import io.github.belrotra.smart.cq.resolver.impl.SqlQueryResolver;
import io.github.belrotra.smart.cq.resolver.impl.StaticSelectCodeQueryResolver;
import io.github.belrotra.smart.cq.rest.CommonQueryRest;
import io.github.belrotra.smart.cq.rest.impl.CommonQueryRestImpl;
import io.github.belrotra.smart.cq.selectcode.provider.BeanSelectCodeProvider;
import io.github.belrotra.smart.cq.selectcode.provider.DatabaseSelectCodeProvider;
import io.github.belrotra.smart.cq.selectcode.support.PatternMatcherRestRemoteSelectCodeProvider;
import io.github.belrotra.smart.cq.selectcode.support.SlashDelimiterRestRemoteSelectCodeProvider;
import io.github.belrotra.smart.cq.service.CommonQueryManager;
import io.github.belrotra.smart.cq.service.impl.CommonQueryManagerImpl;
import io.github.belrotra.smart.cq.support.RestRemoteCommonQueryHandler;
import io.github.belrotra.smart.cq.support.SlashDelimiterRestRemoteQueryResolver;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Common Query请求配置
 * 
 */
@Configuration(value="cloudsmartCommonQueryConfiguration")
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@ConditionalOnClass(name="io.github.belrotra.smart.framework.service.mybatis.common.CommonQueryManager")//当mybatisService包中存在CommonQueryManager类时
public class CommonQueryConfiguration {
	/**
	 * Each bean here has an explicit name, so a lookup by name must use the exact string, for
	 * example cloudsmart-cq.commonQuerySource.
	 */
	@Bean(name="cloudsmart-cq.commonQuerySource")
	public CommonQuerySource commonQuerySource(){
		return new CommonQuerySource();
	}
	@Bean(name="commonQueryRest")
	public CommonQueryRest commonQueryRest(CommonQueryManager commonQueryManager){
		return new CommonQueryRestImpl();
	}
	@Bean(name="cloudsmart-cq.commonQueryManager")
	public CommonQueryManager commonQueryManager(){
		return new CommonQueryManagerImpl();
	}
	@Bean(name="cloudsmart-cq.entityModelQueryResolver")
	@ConditionalOnBean(value=DataSource.class)//当存在数据源时
	public EntityModelQueryResolver entityModelQueryResolver(){
		// The DataSource condition is checked against beans registered so far, so it depends on
		// the AutoConfigureAfter ordering to find a data source from DataSourceAutoConfiguration.
		return new EntityModelQueryResolver();
	}
	@Bean(name="cloudsmart-cq.namedQueryResolver")
	@ConditionalOnBean(value=DataSource.class)//当存在数据源时
	public NamedQueryResolver namedQueryResolver(){
		return new NamedQueryResolver();
	}
	@Bean(name="cloudsmart-cq.beanMethodInvokeQueryResolver")
	public BeanMethodInvokeQueryResolver beanMethodInvokeQueryResolver(){
		// This bean has no DataSource condition, and neither do the data provider, static
		// select-code, bean select-code and rest-remote beans below, so they are created even
		// without a database.
		return new BeanMethodInvokeQueryResolver();
	}
	@Bean(name="cloudsmart-cq.queryConditionResolver")
	@ConditionalOnBean(value=DataSource.class)//当存在数据源时
	public QueryConditionResolver queryConditionResolver(){
		return new QueryConditionResolver();
	}
	@Bean(name="cloudsmart-cq.sqlQueryResolver")
	@ConditionalOnBean(value=DataSource.class)//当存在数据源时
	public SqlQueryResolver sqlQueryResolver(){
		return new SqlQueryResolver();
	}
	@Bean(name="cloudsmart-cq.queryDataProviderResolver")
	public QueryDataProviderResolver queryDataProviderResolver(){
		return new QueryDataProviderResolver();
	}
	@Bean(name="cloudsmart-cq.staticSelectCodeQueryResolver")
	public StaticSelectCodeQueryResolver staticSelectCodeQueryResolver(){
		return new StaticSelectCodeQueryResolver();
	}
	@Bean(name="cloudsmart-cq.beanSelectCodeProvider")
	public BeanSelectCodeProvider beanSelectCodeProvider(){
		return new BeanSelectCodeProvider();
	}
	/**
	 * 数据库中定义的码表：codeTypeCheckQuery检查码表类型是否存在，codeDataBeanName为码表定义的原型SelectCode bean
	 */
	@Bean(name="cloudsmart-cq.databaseSelectCodeProvider")
	@ConditionalOnBean(value=DataSource.class)//当存在数据源时
	@ConditionalOnProperty(name="cloudsmart-cq.databaseSelectCodeProvider.codeTypeCheckQuery")
	public DatabaseSelectCodeProvider databaseSelectCodeProvider(
			@Value("${cloudsmart-cq.databaseSelectCodeProvider.codeTypeCheckQuery}") String codeTypeCheckQuery,
			@Value("${cloudsmart-cq.databaseSelectCodeProvider.codeDataBeanName}") String codeDataBeanName){
		// Reached only when a DataSource bean exists and codeTypeCheckQuery is set to something
		// other than false. codeDataBeanName has no default, so if that property is missing,
		// resolving its placeholder fails at startup.
		DatabaseSelectCodeProvider provider = new DatabaseSelectCodeProvider();
		provider.setCodeTypeCheckQuery(codeTypeCheckQuery);
		provider.setCodeDataBeanName(codeDataBeanName);
		return provider;
	}
	@Bean(name="cloudsmart-cq.patternMatcherRestRemoteSelectCodeProvider")
    public PatternMatcherRestRemoteSelectCodeProvider patternMatcherRestRemoteSelectCodeProvider(){
        return new PatternMatcherRestRemoteSelectCodeProvider();
    }
    @Bean(name="cloudsmart-cq.slashDelimiterRestRemoteSelectCodeProvider")
    public SlashDelimiterRestRemoteSelectCodeProvider slashDelimiterRestRemoteSelectCodeProvider(){
        return new SlashDelimiterRestRemoteSelectCodeProvider();
    }
    @Bean(name="cloudsmart-cq.slashDelimiterRestRemoteQueryResolver")
    public SlashDelimiterRestRemoteQueryResolver slashDelimiterRestRemoteQueryResolver(){
        return new SlashDelimiterRestRemoteQueryResolver();
    }
    /**
     * The expression compares the text of cloudsmart-web-client.disable with true and treats a
     * missing value as false. Only the exact lowercase value true removes this post-processor; a
     * value such as TRUE keeps it.
     */
    @Bean
    @ConditionalOnExpression("!'${cloudsmart-web-client.disable:false}'.equals('true')")
    public BeanDefinitionRegistryPostProcessor restRemoteCommonQueryHandlerBeanDefinitionRegistration(){
        return new BeanDefinitionRegistryPostProcessor(){
            // The interface requires this method, but nothing needs to be done once the bean
            // factory is built.
            @Override
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
            }
            @Override
            public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
                // This checks bean definitions, not instances, during the registry phase. The
                // adapter must therefore be defined before this post-processor runs; otherwise the
                // handler is simply not registered.
                if(registry.containsBeanDefinition("cloudsmart-web-client.httpClientAdapter")){
                    // The handler is registered as a generic definition with no constructor
                    // arguments or property values set.
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(RestRemoteCommonQueryHandler.class);
                    registry.registerBeanDefinition("cloudsmart-cq.restRemoteCommonQueryHandler", builder.getBeanDefinition());
                }
            }
        };
    }
}
