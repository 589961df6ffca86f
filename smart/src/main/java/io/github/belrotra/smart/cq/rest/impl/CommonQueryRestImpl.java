/*
 * Implements the common query REST contract by forwarding each call unchanged to the injected
 * CommonQueryManager and returning its result. All querying, select-code lookup and update
 * checking therefore happens in the manager. The manager must be set through the autowired setter
 * before any method runs, since every method dereferences the field without a null check.
 */
package io.github.belrotra.smart.cq.rest.impl;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.TypedQueryResultData;
import io.github.belrotra.smart.cq.rest.CommonQueryRest;
import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.cq.selectcode.updater.CheckUpdaterInfo;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResult;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.DictCheckUpdateResultData;
import io.github.belrotra.smart.cq.service.CommonQueryManager;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.web.rest.impl.BaseRestImpl;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CommonQueryRestImpl extends BaseRestImpl implements CommonQueryRest {

	/**
	 * Shared by every endpoint; written by the setter and only read afterwards.
	 */
	private CommonQueryManager commonQueryManager;

	@Override
	public QueryResultData query(QueryInfo queryInfo) {
		// The QueryInfo is passed through as is, so null or invalid input handling is left to the
		// manager.
		return commonQueryManager.query(queryInfo);
	}

	@Override
	public <T> TypedQueryResultData<T> queryWithTyped(QueryInfo queryInfo,
	                                                  Class<T> clazz) {
		// clazz names the type the manager converts result rows into for the typed result.
		return commonQueryManager.queryWithTyped(queryInfo, clazz);
	}

	@Override
	public SelectCodeData querySelectCodeData(QueryInfo queryInfo) {
		return commonQueryManager.querySelectCodeData(queryInfo);
	}

	@Override
	public Map<String, Map<Object, String>> getSelectCodeValuesByKeys(
			Map<String, String> codeTypeKeys) {
		// Each entry pairs a code type with a key string; the manager answers with a key-to-value
		// map per code type.
		return commonQueryManager.getSelectCodeValuesByKeys(codeTypeKeys);
	}

    @Override
    public List<SelectCodeData> querySelectCodeDatas(List<QueryInfo> queryInfos) {
		return commonQueryManager.querySelectCodeDatas(queryInfos);
    }

	@Override
	public Map<String, Map<String, Object>> getSelectCodeOpts(List<String> codeTypes) {
		return commonQueryManager.getSelectCodeOpts(codeTypes);
	}

	@Override
	public Map<String, Object> getSelectCodeOpt(String codeType) {
		return commonQueryManager.getSelectCodeOpt(codeType);
	}

	/**
	 * Setter injection: calling it again replaces the manager for all later calls.
	 */
	@Autowired
	public void setCommonQueryManager(CommonQueryManager commonQueryManager) {
		this.commonQueryManager = commonQueryManager;
	}

	@Override
	public Map<Object, String> getSelectCodeValueByKey(String codeType,
			Object keyValue) {
		return commonQueryManager.getSelectCodeValueByKey(codeType, keyValue);
	}

	@Override
	public List<Object> getSelectCodeKeysByValue(String codeType, String codeValue) {
		return commonQueryManager.getSelectCodeKeysByValue(codeType, codeValue);
	}

	/**
	 * Reports, per CheckUpdaterInfo, whether a common select code changed;
	 * getCommonSelectCodeUpdatedData then fetches the changed data for one of them.
	 */
	@Override
	public List<CommonCheckUpdateResult> checkCommonSelectCodeUpdate(
			List<CheckUpdaterInfo> infos) {
		return commonQueryManager.checkCommonSelectCodeUpdate(infos);
	}

	@Override
	public CommonCheckUpdateResultData getCommonSelectCodeUpdatedData(
			CheckUpdaterInfo info) {
		return commonQueryManager.getCommonSelectCodeUpdatedData(info);
	}

	@Override
	public List<DictCheckUpdateResultData> checkDictSelecCodeUpdate(
			List<CheckUpdaterInfo> infos) {
		return commonQueryManager.checkDictSelecCodeUpdate(infos);
	}

}
