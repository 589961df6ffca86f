/*
 * Declares the service that turns select codes, named code definitions whose options come from a
 * query, into dropdown data, single-code data and code-to-label maps for rows already loaded.
 */
package io.github.belrotra.smart.framework.service.mybatis.common;

import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;
import io.github.belrotra.smart.framework.service.support.QueryData;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.framework.service.support.SelectCode;

import java.util.List;
import java.util.Map;

/**
 * SelectCode管理接口<br/>
 * 【功能说明】<br/>
 * 
 *
 */
public interface SelectCodeManager extends MybatisManager {

	/**
	 * Returns, for each code type named in fieldCodeTypes (field name to code type), a map from
	 * every code value found in dataList to its label.
	 */
	Map<String, Map<Object, String>> getSelectCodeValues(List<?> dataList, Map<String, String> fieldCodeTypes);

	/**
	 * 取得select code 下拉选择框的数据<br/>
	 * 
	 * @param selectCodes
	 * @return
	 */
	Map<String, QueryData> getSelectCodeDatas(List<String> selectCodes);

	/**
	 * @param selectCode
	 * @return
	 */
	SelectCode getSelectCodeDefinition(String selectCode);

	/**
	 * 取得代码详细数据
	 * 
	 * @param queryInfo
	 * @return
	 */
	QueryData getSelectCodeData(String selectCode, QueryInfo queryInfo);

}
