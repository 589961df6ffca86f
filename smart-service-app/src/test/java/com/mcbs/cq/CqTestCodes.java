/*
 * Each bean sets a code type, where its keys and labels come from and how they sort. The database
 * provider reuses cqDictCode for every code type it accepts, filling in $codeType.
 */
package com.mcbs.cq;

import com.mcbs.cq.model.CqDeptModel;

import io.github.belrotra.smart.cq.selectcode.CodeKey;
import io.github.belrotra.smart.cq.selectcode.ConstantStaticSelectCode;
import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.cq.selectcode.StaticSelectCode;
import io.github.belrotra.smart.cq.selectcode.updater.SelectCodeUpdateOptions;
import io.github.belrotra.smart.utils.KeyValuePair;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Select codes of the common query tests: a model code checked for updates through
 * bas_apply_code, a static and a constant code, and the prototype of the codes in t_cq_dict.
 */
@Configuration
public class CqTestCodes {

	/**
	 * order lists Active before Left, and isHide keeps DELETED out of the list.
	 */
	public static class UserStatus {
		@CodeKey(label = "Left", order = 2)
		public static final String LEFT = "L";
		@CodeKey(label = "Active", order = 1)
		public static final String ACTIVE = "A";
		@CodeKey(isHide = true)
		public static final String DELETED = "D";
	}

	@Bean
	public SelectCode cqDeptCode() {
		SelectCode sc = new SelectCode();
		sc.setCodeType("dept");
		sc.setQueryType("CqDeptModel");
		sc.setKeyFieldName("deptCode");
		sc.setLabelFieldName("deptName");
		sc.setOrderBy("deptCode");
		// Checks dept for updates through bas_apply_code in "delta" mode, so updated data holds
		// only rows changed since the caller's lastUpdate.
		new SelectCodeUpdateOptions().byApplyCode(CqDeptModel.class, sc, "delta");
		return sc;
	}

	@Bean
	public StaticSelectCode cqGenderCode() {
		StaticSelectCode sc = new StaticSelectCode();
		sc.setCodeType("gender");
		KeyValuePair<String, String> female = new KeyValuePair<>("F", "Female");
		// F gets order 2 and so follows M, which has none set.
		female.setOrder(2);
		sc.setData(Arrays.asList(female, new KeyValuePair<>("M", "Male")));
		return sc;
	}

	@Bean
	public ConstantStaticSelectCode cqUserStatusCode() throws Exception {
		ConstantStaticSelectCode sc = new ConstantStaticSelectCode();
		sc.setCodeType("userStatus");
		sc.setConstantClass(UserStatus.class);
		return sc;
	}

	@Bean
	public SelectCode cqDictCode() {
		SelectCode sc = new SelectCode();
		sc.setQueryType("select code_key, code_label from t_cq_dict");
		// $codeType takes the requested code type, so one bean serves every type in t_cq_dict.
		sc.queryField("code_type", "=", "$codeType");
		sc.setKeyFieldName("CODE_KEY");
		sc.setLabelFieldName("CODE_LABEL");
		sc.setOrderBy("code_key");
		SelectCodeUpdateOptions opts = new SelectCodeUpdateOptions();
		// The check counts rows modified since :lastUpdate. The all-data query returns those rows
		// with CODE_TYPE, which groups them per code type.
		opts.setCheckUpdateQueryType("select count(*) from t_cq_dict where modify_time >= :lastUpdate");
		opts.setAllDataQueryType("select code_type, code_key, code_label from t_cq_dict where modify_time >= :lastUpdate");
		opts.setCodeTypeFieldName("CODE_TYPE");
		sc.setUpdateOptions(opts);
		return sc;
	}
}
