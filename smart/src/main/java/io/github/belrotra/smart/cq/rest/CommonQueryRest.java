package io.github.belrotra.smart.cq.rest;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.TypedQueryResultData;
import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.cq.selectcode.updater.CheckUpdaterInfo;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResult;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.DictCheckUpdateResultData;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.web.rest.BaseRest;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;

public interface CommonQueryRest extends BaseRest {

	/**
	 * 查询数据
	 * @param queryInfo
	 * @return
	 */
	QueryResultData query(@RequestBody QueryInfo queryInfo);

	/**
	 * 查询数据（并转换成指定的类型）
	 * @param queryInfo
	 * @param clazz
	 * @param <T>
	 * @return
	 */
	<T> TypedQueryResultData<T> queryWithTyped(@RequestBody QueryInfo queryInfo,
	                                           Class<T> clazz);

	/**
	 * 查询下拉列表数据
	 * @param queryInfo
	 * @return
	 */
	SelectCodeData querySelectCodeData(@RequestBody QueryInfo queryInfo);

	/**
	 * 查询多个下拉列表数据
	 * @param queryInfos
	 * @return
	 */
	List<SelectCodeData> querySelectCodeDatas(@RequestBody List<QueryInfo> queryInfos);
	
	/**
	 * 根据下拉列表key查询下拉列表value
	 * @param codeType
	 * @param keyValue
	 * @return
	 */
	Map<Object, String> getSelectCodeValueByKey(String codeType, Object keyValue);

	/**
	 * 根据多个key查询下拉列表value
	 * @param codeTypeKeys
	 * @return
	 */
	Map<String, Map<Object, String>> getSelectCodeValuesByKeys(@RequestBody Map<String, String> codeTypeKeys);

	/**
	 * 根据下拉列表value查询下拉列表key
	 * @param codeType
	 * @param codeValue
	 * @return
	 */
	List<Object> getSelectCodeKeysByValue(String codeType, String codeValue);

	/**
	 * 根据多个下拉列表类型获取下拉列表选项
	 * @param codeTypes
	 * @return
	 */
	Map<String, Map<String, Object>> getSelectCodeOpts(@RequestBody List<String> codeTypes);

	/**
	 * 根据下拉列表获取下拉列表选项
	 * @param codeType
	 * @return
	 */
	Map<String, Object> getSelectCodeOpt(String codeType);

	/**
	 * 检查多个常规下拉列表更新情况
	 * @param infos
	 * @return
	 */
	List<CommonCheckUpdateResult> checkCommonSelectCodeUpdate(@RequestBody List<CheckUpdaterInfo> infos);

	/**
	 * 获取常规下拉列表更新数据
	 * @param info
	 * @return
	 */
	CommonCheckUpdateResultData getCommonSelectCodeUpdatedData(@RequestBody CheckUpdaterInfo info);

	/**
	 * 检查多个数据字典更新情况
	 * @param infos
	 * @return
	 */
	List<DictCheckUpdateResultData> checkDictSelecCodeUpdate(@RequestBody List<CheckUpdaterInfo> infos);

}
