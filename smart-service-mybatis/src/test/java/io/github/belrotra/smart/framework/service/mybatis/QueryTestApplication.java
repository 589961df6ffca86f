/*
 * Supplies the beans that CommonQueryManagerTest relies on. MyBatis is given a fixed database id.
 * An SqlProvider chooses one of two SQL texts by query name, and a code definition reads
 * userStatus labels from DemoStatusModel. Two table-mapped models have setters that each record
 * their property through addValidField.
 */
package io.github.belrotra.smart.framework.service.mybatis;

import io.github.belrotra.smart.framework.core.support.beans.CustomBeanNameGenerator;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.service.base.SqlProvider;
import io.github.belrotra.smart.framework.service.support.SelectCode;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * The application of the query tests, on H2 in Oracle mode: scanned like BaseApplication, with its
 * models, a mapped statement (mapper/DemoUserMapper.xml), an SqlProvider and a code definition.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = "io.github.belrotra.smart", nameGenerator = CustomBeanNameGenerator.class)
public class QueryTestApplication {

	/** H2 calls itself "H2" in every mode. */
	@Bean
	public DatabaseIdProvider databaseIdProvider() {
		// Every data source gets the id "oracle", so MyBatis chooses the statements tagged for
		// that database id.
		return dataSource -> "oracle";
	}

	@Bean
	public SqlProvider sqlProvider() {
		// Any name other than demoUserFromSql gets the status SQL. Query fields that do not fill a
		// :name placeholder are placed where ##FILTERCOND## stands, as the userId test shows.
		return name -> "demoUserFromSql".equals(name)
				? "select user_id, user_name, status from demo_user where user_id >= :userIdFrom and ##FILTERCOND##"
				: "select user_id, user_name, status from demo_user where status = :status and ##FILTERCOND##";
	}

	/**
	 * The bean name is "selectCode." plus the code type the tests ask for. The code column is the
	 * key, the label column is the text, and the codes are sorted by code.
	 */
	@Bean("selectCode.userStatus")
	public SelectCode userStatus() {
		SelectCode code = new SelectCode();
		code.setQueryType("DemoStatusModel");
		code.setKeyFieldName("code");
		code.setLabelFieldName("label");
		code.setOrderBy("code");
		return code;
	}

	/**
	 * Each setter also records its property name through addValidField.
	 */
	@Table(name = "demo_user")
	public static class DemoUserModel extends BaseModel {
		private Long userId; private String userName; private String status;
		@Id @Column(name = "user_id") public Long getUserId() { return userId; }
		public void setUserId(Long v) { userId = v; addValidField("userId"); }
		@Column(name = "user_name") public String getUserName() { return userName; }
		public void setUserName(String v) { userName = v; addValidField("userName"); }
		@Column(name = "status") public String getStatus() { return status; }
		public void setStatus(String v) { status = v; addValidField("status"); }
	}

	/**
	 * Same pattern as DemoUserModel: the code is the id and each setter records its property.
	 */
	@Table(name = "demo_status")
	public static class DemoStatusModel extends BaseModel {
		private String code; private String label;
		@Id @Column(name = "code") public String getCode() { return code; }
		public void setCode(String v) { code = v; addValidField("code"); }
		@Column(name = "label") public String getLabel() { return label; }
		public void setLabel(String v) { label = v; addValidField("label"); }
	}
}
