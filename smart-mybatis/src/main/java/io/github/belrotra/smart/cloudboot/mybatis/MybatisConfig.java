package io.github.belrotra.smart.cloudboot.mybatis;

import java.util.Properties;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MyBatis setup for the framework's DAO: scans BaseMapper and names the databases, so that
 * BaseMapperProvider and MyBatisDaoImpl pick the SQL of each one. The SqlSessionFactory is left to
 * mybatis-spring-boot-starter's auto-configuration, which also takes this databaseIdProvider.
 */
@Configuration
@MapperScan("io.github.belrotra.smart.framework.mybatis.dao.mapper")
public class MybatisConfig {

	@Bean
	public DatabaseIdProvider databaseIdProvider() {
		// Keys are substrings of the JDBC database product name. The values are the ids that
		// BaseMapperProvider compares against.
		Properties vendors = new Properties();
		vendors.setProperty("MySQL", "mysql");
		// MariaDB gets the mysql id and so gets the MySQL dialect provider.
		vendors.setProperty("MariaDB", "mysql");
		vendors.setProperty("Oracle", "oracle");
		vendors.setProperty("PostgreSQL", "postgresql");
		vendors.setProperty("SQL Server", "sqlserver");
		VendorDatabaseIdProvider provider = new VendorDatabaseIdProvider();
		provider.setProperties(vendors);
		return provider;
	}

}
