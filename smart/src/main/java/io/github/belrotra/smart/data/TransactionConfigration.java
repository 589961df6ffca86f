/*
 * Reconfigures Spring's annotation-driven transaction setup so that transaction attributes come
 * from a ManagerTransactionAttributeSource keyed on a base manager class. Once its three
 * collaborators are injected, afterPropertiesSet builds that source and installs the same instance
 * on both the transaction advisor and the transaction interceptor. It also gives the interceptor
 * the transaction manager if the interceptor has none. The class is skipped when the disable
 * property is exactly "true" or when no DataSource bean exists.
 */
package io.github.belrotra.smart.data;

import io.github.belrotra.smart.config.Config;
import io.github.belrotra.smart.data.support.ManagerTransactionAttributeSource;
import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.BeanFactoryTransactionAttributeSourceAdvisor;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.util.StringUtils;

/**
 * 事务自动管理器配置
 * */
@Configuration("cloudsmartTransactionConfigration")
@ConditionalOnExpression("!'${cloudsmart-data.transaction.disable:false}'.equals('true')")
@EnableTransactionManagement(proxyTargetClass = true)
@ConditionalOnBean(DataSource.class)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
public class TransactionConfigration implements InitializingBean, BeanPostProcessor {

	@Autowired
	@Qualifier("org.springframework.transaction.config.internalTransactionAdvisor")
	private BeanFactoryTransactionAttributeSourceAdvisor advisor;
	
	@Autowired
	@Qualifier("transactionInterceptor")
	private TransactionInterceptor transactionInterceptor;
	
	/**
	 * Injection requires a bean registered under the exact name "transactionManager".
	 */
	@Autowired
	@Qualifier("transactionManager")
	private PlatformTransactionManager transactionManager;
	
	
	
	/**
	 * This method is not a bean method; afterPropertiesSet calls it directly, and each call builds
	 * a new source.
	 */
	public TransactionAttributeSource managerTransactionAttributeSource(){
		String baseManager = Config.getProperty("cloudsmart-data.transaction.baseManager");
		Class<?> baseManagerClass;
		// When the property is empty or unset, MybatisManager is used as the base class.
		if(!StringUtils.isEmpty(baseManager)){
			try {
				baseManagerClass = Class.forName(baseManager);
			} catch (ClassNotFoundException e) {
				// An unknown class name fails startup with an IllegalStateException that wraps the
				// ClassNotFoundException.
				throw new IllegalStateException(e);
			}
		}else{
			baseManagerClass = MybatisManager.class;
		}
		ManagerTransactionAttributeSource attributeSource = new ManagerTransactionAttributeSource();
		attributeSource.setBaseManager(baseManagerClass);
		return attributeSource;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		TransactionAttributeSource source = this.managerTransactionAttributeSource();
		// The advisor and the interceptor share one source instance, so the pointcut matching and
		// the attribute lookup at invocation read the same rules.
		advisor.setTransactionAttributeSource(source);
		transactionInterceptor.setTransactionAttributeSource(source);
        // A transaction manager that is already set on the interceptor is kept; the injected one
        // is only used to fill a null.
        if (this.transactionInterceptor.getTransactionManager() == null) {
        	this.transactionInterceptor.setTransactionManager(transactionManager);
        }
	}

}
