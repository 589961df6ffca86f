package io.github.belrotra.smart.cloudboot.core;

import io.github.belrotra.smart.framework.core.support.beans.CustomBeanNameGenerator;
import io.github.belrotra.smart.framework.mybatis.dao.impl.MyBatisDaoImpl;
import io.github.belrotra.smart.logback.LogbackInitializer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableAutoConfiguration
@EnableTransactionManagement
// Classes listed as auto-configurations in spring.factories are left to auto-configuration, and
// MyBatisDaoImpl to MybatisDaoConfiguration, whose "myBatisDao" (MybatisUniversalDao) extends it.
@ComponentScan(basePackages = {"com.mcbs", "io.github.belrotra.smart"}, nameGenerator = CustomBeanNameGenerator.class,
		excludeFilters = { @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class),
				@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = MyBatisDaoImpl.class) })
public class BaseApplication {

	// The class passed in becomes the primary source; subclasses pass their own class so their
	// annotations are read too.
	public static void runapp(String[] args,Class<?> clazz){
		SpringApplication app = new SpringApplication(clazz);
		// Remote logging is set up before refresh, on the service's own context only (not Spring
		// Cloud's bootstrap context, where no current user delegate exists).
		app.addInitializers(LogbackInitializer::initialize);
		app.run(args);
	}
	
	public static void main(String[] args) {
		runapp(args, BaseApplication.class);
	}

}
