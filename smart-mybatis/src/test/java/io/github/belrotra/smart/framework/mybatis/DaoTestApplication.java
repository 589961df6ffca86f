/*
 * Test Spring Boot application for the MyBatis DAO. It scans the framework packages with the
 * framework's bean naming and takes the database id from a property. It supplies a fixed operator
 * and a data authorization rule switched by a static field. It declares four small entities mapped
 * to demo tables, and each test class picks the H2 mode and the database id through its
 * properties.
 */
package io.github.belrotra.smart.framework.mybatis;

import io.github.belrotra.smart.framework.core.support.OperatorService;
import io.github.belrotra.smart.framework.core.support.beans.CustomBeanNameGenerator;
import io.github.belrotra.smart.framework.mybatis.support.DataAuthorization;
import io.github.belrotra.smart.framework.mybatis.support.DataAuthorizationFilter;
import io.github.belrotra.smart.framework.orm.model.BaseModel;
import io.github.belrotra.smart.framework.orm.model.OperationLog;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.env.Environment;

/**
 * The application of the DAO tests: scanned like BaseApplication, with its own models, operator
 * and data authorization rule.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = "io.github.belrotra.smart", nameGenerator = CustomBeanNameGenerator.class)
public class DaoTestApplication {

	/** Statuses a DemoUserModel query may see; null means no rule. */
	static volatile Object[] allowedStatuses;

	/** H2 calls itself "H2" in every mode, so each test names the database it stands for. */
	@Bean
	public DatabaseIdProvider databaseIdProvider(Environment env) {
		// The data source is ignored: each test class sets test.database-id to oracle, sqlserver,
		// postgresql or h2, which chooses the SQL provider.
		return dataSource -> env.getProperty("test.database-id");
	}

	@Bean
	public OperatorService operatorService() {
		// A fixed operator, so the tests can assert that creator is filled with "tester" on
		// insert.
		return new OperatorService() {
			public String getOperatorCode() { return "tester"; }
			public String getOperatorName() { return "Tester"; }
			public Object getOperator() { return "tester"; }
		};
	}

	@Bean
	public DataAuthorizationFilter dataAuthorizationFilter() {
		return sourceName -> {
			// There is no rule unless a test has set allowedStatuses, and then only for
			// DemoUserModel; every other source, and the default state, gets null.
			if (allowedStatuses == null || !"DemoUserModel".equals(sourceName)) {
				return null;
			}
			DataAuthorization da = new DataAuthorization();
			da.setSql("status in (?)");
			// The array is wrapped so that the single '?' receives the whole array as one value
			// and is widened into one marker per status, with {"Z1","Z2"} giving two markers. Left
			// unwrapped, the two statuses would be two values for one marker.
			da.setParameterValues(new Object[] { allowedStatuses });
			return da;
		};
	}

	/**
	 * Every setter also passes its property name to addValidField. The id uses the generator
	 * "snowflakeId", which is the name CustomBeanNameGenerator gives SnowflakeIdImpl. The tests
	 * expect rec_ver, creator and create_time to be filled on add, and create_time is marked not
	 * updatable.
	 */
	@Table(name = "demo_user")
	public static class DemoUserModel extends BaseModel implements OperationLog {
		private Long userId; private String userName; private String status; private Long recVer;
		private String creator; private Date createTime; private String modifier; private Date modifyTime;
		@Id @GeneratedValue(generator = "snowflakeId") @Column(name = "user_id")
		public Long getUserId() { return userId; }
		public void setUserId(Long v) { userId = v; addValidField("userId"); }
		@Column(name = "user_name") public String getUserName() { return userName; }
		public void setUserName(String v) { userName = v; addValidField("userName"); }
		@Column(name = "status") public String getStatus() { return status; }
		public void setStatus(String v) { status = v; addValidField("status"); }
		@Column(name = "rec_ver") public Long getRecVer() { return recVer; }
		public void setRecVer(Long v) { recVer = v; addValidField("recVer"); }
		@Column(name = "creator") public String getCreator() { return creator; }
		public void setCreator(String v) { creator = v; addValidField("creator"); }
		@Column(name = "create_time", updatable = false) public Date getCreateTime() { return createTime; }
		public void setCreateTime(Date v) { createTime = v; addValidField("createTime"); }
		@Column(name = "modifier") public String getModifier() { return modifier; }
		public void setModifier(String v) { modifier = v; addValidField("modifier"); }
		@Column(name = "modify_time") public Date getModifyTime() { return modifyTime; }
		public void setModifyTime(Date v) { modifyTime = v; addValidField("modifyTime"); }
	}

	/**
	 * The string id comes from the "UUIDGenerator" generator, and the tests expect a 36-character
	 * value.
	 */
	@Table(name = "demo_tag")
	public static class DemoTagModel extends BaseModel {
		private String tagId; private String tagName;
		@Id @GeneratedValue(generator = "UUIDGenerator") @Column(name = "tag_id")
		public String getTagId() { return tagId; }
		public void setTagId(String v) { tagId = v; addValidField("tagId"); }
		@Column(name = "tag_name") public String getTagName() { return tagName; }
		public void setTagName(String v) { tagName = v; addValidField("tagName"); }
	}

	@Table(name = "demo_item")
	public static class DemoItemModel extends BaseModel {
		private Long itemId; private String itemName;
		@Id @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "seqDemoItem")
		@SequenceGenerator(name = "seqDemoItem", sequenceName = "seq_demo_item") @Column(name = "item_id")
		public Long getItemId() { return itemId; }
		public void setItemId(Long v) { itemId = v; addValidField("itemId"); }
		@Column(name = "item_name") public String getItemName() { return itemName; }
		public void setItemName(String v) { itemName = v; addValidField("itemName"); }
	}

	/** demo_item read with a number for its name. */
	@Table(name = "demo_item")
	public static class DemoItemNumberModel extends BaseModel {
		/**
		 * In the rows the tests insert, item_name holds text, so reading it as an Integer fails,
		 * which the tests expect as ApplicationException.
		 */
		private Long itemId; private Integer itemName;
		@Id @Column(name = "item_id") public Long getItemId() { return itemId; }
		public void setItemId(Long v) { itemId = v; addValidField("itemId"); }
		@Column(name = "item_name") public Integer getItemName() { return itemName; }
		public void setItemName(Integer v) { itemName = v; addValidField("itemName"); }
	}
}
