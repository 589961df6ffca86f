package io.github.belrotra.smart.framework.service;

import io.github.belrotra.smart.framework.core.support.beans.CustomBeanNameGenerator;
import io.github.belrotra.smart.framework.service.support.MultiDataSource;

import java.util.Collections;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The application of the service tests: scanned like BaseApplication, its data source a
 * MultiDataSource over the H2 databases "first" (default) and "second", managers proxied by class
 * as the service does.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableTransactionManagement(proxyTargetClass = true)
@ComponentScan(basePackages = "io.github.belrotra.smart.framework.service", nameGenerator = CustomBeanNameGenerator.class)
public class ServiceTestApplication {

	@Bean
	public MultiDataSource dataSource() {
		MultiDataSource dataSource = new MultiDataSource();
		// Used whenever no data source name has been selected.
		dataSource.setDefaultTargetDataSource(DataSourceBuilder.create().url("jdbc:h2:mem:first").build());
		// The key "second" is the name that NewTransactionTemplate.execute selects.
		dataSource.setTargetDataSources(Collections.singletonMap("second", DataSourceBuilder.create().url("jdbc:h2:mem:second").build()));
		return dataSource;
	}
}
