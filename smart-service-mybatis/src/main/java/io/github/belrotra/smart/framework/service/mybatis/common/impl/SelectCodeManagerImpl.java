/*
 * Turns select-code definitions, SelectCode beans registered under names beginning with
 * selectCode., into data by building QueryInfo requests and running them through
 * CommonQueryManager. getSelectCodeValues gathers the distinct code values for each code type from
 * loaded rows. It then runs one in query per defined type and maps each key to its label text.
 * getSelectCodeDatas runs each definition's own query for dropdown lists, and getSelectCodeData
 * merges a caller's query into a definition before running it. The label queries set no
 * fieldCodeTypes, so they fetch no labels of their own and the two managers do not call each other
 * in a loop.
 */
package io.github.belrotra.smart.framework.service.mybatis.common.impl;

import io.github.belrotra.smart.framework.core.support.CustomBeanWrapper;
import io.github.belrotra.smart.framework.service.mybatis.base.impl.MybatisManagerImpl;
import io.github.belrotra.smart.framework.service.mybatis.common.CommonQueryManager;
import io.github.belrotra.smart.framework.service.mybatis.common.SelectCodeManager;
import io.github.belrotra.smart.framework.service.support.QueryData;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.framework.service.support.SelectCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SelectCodeManager的实现类<br/>
 * 【功能说明】<br/>
 * 
 *
 */
@Service
public class SelectCodeManagerImpl extends MybatisManagerImpl implements SelectCodeManager {
	/**
	 * Spring fills this map with every SelectCode bean, keyed by bean name. It is optional, so it
	 * stays null when no such bean exists, and every definition lookup then returns null.
	 */
	@Autowired(required = false)
	private Map<String, SelectCode> selectCodeBeans;
	@Autowired
	private CommonQueryManager commonQueryManager;

	@Override
	public Map<String, Map<Object, String>> getSelectCodeValues(List<?> dataList, Map<String, String> fieldCodeTypes) {
		Map<String, Map<Object, String>> selectCodeValues = new HashMap<String, Map<Object, String>>();

		// Rows are not read when there is no data or no field to label.
		if (dataList == null || fieldCodeTypes == null || dataList.isEmpty()) {
			return selectCodeValues;
		}

		Map<String, List<Object>> codeValues = new HashMap<String, List<Object>>();
		// 首先将所有的值进行归类
		for (String fieldName : fieldCodeTypes.keySet()) {
			String codeType = fieldCodeTypes.get(fieldName);
			// Several fields may share one code type; their values go into the same list and are
			// labeled by a single query.
			if (!codeValues.containsKey(codeType)) {
				codeValues.put(codeType, new ArrayList<Object>());
			}
			// Every code type gets an entry up front, so callers find an empty map rather than no
			// key for an undefined type or a type with no matches.
			if (!selectCodeValues.containsKey(codeType)) {
				selectCodeValues.put(codeType, new HashMap<Object, String>());
			}
		}
		// 循环所有数据，做归并
		if ("java.util.HashMap".equals(dataList.get(0).getClass().getName())) {
			// Only the first row's class picks the reading mode, and only an exact
			// java.util.HashMap counts; rows of any other class, including other Map types, are
			// read as beans by property name.
			handleQuerySelectCodeValues(dataList, fieldCodeTypes, codeValues);
		} else {
			handleModelSelectCodeValues(dataList, fieldCodeTypes, codeValues);
		}

		// 按类型循环，取得所有类型的定义,并生成SQL检索所有数据
		for (String codeType : codeValues.keySet()) {
			SelectCode def = getSelectCodeDefinition(codeType);
			// 未定义的代码类型不取标签
			if (def == null) {
				continue;
			}
			String queryType = def.getQueryType();
			List<QueryField> queryFields = def.getQueryFields();
			String orderBy = def.getOrderBy();

			// A copy, so adding the key condition leaves the definition's own field list
			// unchanged.
			List<QueryField> selectCodeQueryFields = new ArrayList<>();
			if (queryFields != null) {
				selectCodeQueryFields.addAll(queryFields);
			}
			// 添加查询关键字
			QueryField queryField = new QueryField();
			queryField.setFieldName(def.getKeyFieldName());
			queryField.setOperator("in");
			// E.g. status values 1 and 2 found in the rows give the condition key field in [1, 2],
			// with no duplicates.
			queryField.setFieldValue(codeValues.get(codeType).toArray());
			selectCodeQueryFields.add(queryField);

			// 取得相关数据
			QueryInfo queryInfo = new QueryInfo();
			queryInfo.setQueryType(queryType);
			queryInfo.setOrderBy(orderBy);
			queryInfo.setQueryFields(selectCodeQueryFields);
			List<?> codeLabels = commonQueryManager.query(queryInfo).getData();
			for (Object o : codeLabels) {
				CustomBeanWrapper codeValueDataWrapper = new CustomBeanWrapper(o);
				Object key = null;
				String value = "";
				// Results from a Model query are beans read by property; results from any other
				// query type are read as maps by key. This check ignores case.
				if (queryType.toUpperCase().endsWith("MODEL")) {
					key = codeValueDataWrapper.getPropertyValue(def.getKeyFieldName());
					// Appending to an empty string turns the label into text, so a null label
					// becomes the text null.
					value += codeValueDataWrapper.getPropertyValue(def.getLabelFieldName());
				} else {
					key = ((Map<Object, Object>) codeValueDataWrapper.getWrappedInstance()).get(def.getKeyFieldName());
					value += ((Map<Object, Object>) codeValueDataWrapper.getWrappedInstance())
							.get(def.getLabelFieldName());
				}
				// If a key comes back twice, the label from the later row is kept.
				selectCodeValues.get(codeType).put(key, value);
			}
		}

		return selectCodeValues;
	}

	/**
	 * 处理Model类型数据的SelectCode值<br/>
	 * 
	 * @param dataList
	 * @param fieldCodeTypes
	 * @param codeValues
	 */
	private void handleModelSelectCodeValues(List<?> dataList, Map<String, String> fieldCodeTypes,
			Map<String, List<Object>> codeValues) {
		List<CustomBeanWrapper> dataWrappers = new ArrayList<CustomBeanWrapper>();
		for (Object dataItem : dataList) {
			dataWrappers.add(new CustomBeanWrapper(dataItem));
		}
		// 取得所有需要code值
		for (CustomBeanWrapper dataWrapper : dataWrappers) {
			for (String fieldName : fieldCodeTypes.keySet()) {
				Object codeValue = dataWrapper.getPropertyValue(fieldName);
				String codeType = fieldCodeTypes.get(fieldName);
				// The contains check keeps each value once, in first-seen order, and a null value
				// is kept once too.
				if (!codeValues.get(codeType).contains(codeValue)) {
					codeValues.get(codeType).add(codeValue);
				}
			}
		}
	}

	/**
	 * 处理Map类型数据的SelectCode值<br/>
	 */
	@SuppressWarnings("unchecked")
	private void handleQuerySelectCodeValues(List<?> dataList, Map<String, String> fieldCodeTypes,
			Map<String, List<Object>> codeValues) {

		for (Object data : dataList) {
			for (String fieldName : fieldCodeTypes.keySet()) {
				// Values are read by map key, so field names must match the column keys that the
				// query produced.
				Object codeValue = ((Map<Object, Object>) data).get(fieldName);
				String codeType = fieldCodeTypes.get(fieldName);
				if (!codeValues.get(codeType).contains(codeValue)) {
					codeValues.get(codeType).add(codeValue);
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * io.github.belrotra.smart.framework.service.mybatis.common.SelectCodeManager
	 * #getSelectCodeDatas(java.util.List)
	 */
	@Override
	public Map<String, QueryData> getSelectCodeDatas(List<String> selectCodes) {
		Map<String, QueryData> result = new HashMap<>();
		// A null list gives an empty map.
		if (selectCodes == null) {
			return result;
		}

		for (String selectCode : selectCodes) {
			SelectCode def = getSelectCodeDefinition(selectCode);
			// 未定义的代码跳过，不影响其他代码
			if (def == null) {
				continue;
			}
			String queryType = def.getQueryType();
			List<QueryField> queryFields = def.getQueryFields();
			String orderBy = def.getOrderBy();

			// 执行检索
			QueryInfo queryInfo = new QueryInfo();
			queryInfo.setQueryType(queryType);
			queryInfo.setQueryFields(queryFields);
			queryInfo.setOrderBy(orderBy);

			// Stores the whole QueryData, keyed by the requested code name rather than by the bean
			// name.
			result.put(selectCode, commonQueryManager.query(queryInfo));
		}

		return result;
	}

	/**
	 * @param selectCode
	 * @return
	 */
	@Override
	public SelectCode getSelectCodeDefinition(String selectCode) {
		if (selectCodeBeans != null) {
			// E.g. code gender is looked up as the bean named selectCode.gender.
			return selectCodeBeans.get("selectCode." + selectCode);
		} else {
			return null;
		}
	}

	/**
	 * 取得代码详细数据
	 * 
	 * @param queryInfo
	 * @return
	 */
	@Override
	public QueryData getSelectCodeData(String selectCode, QueryInfo queryInfo) {
		SelectCode def = getSelectCodeDefinition(selectCode);
		String queryType = def.getQueryType();
		List<QueryField> queryFields = def.getQueryFields();

		if (queryInfo == null) {
			queryInfo = new QueryInfo();
		}
		// The definition's fields are added to the field list of the caller's QueryInfo, so both
		// sets of conditions apply.
		if (queryFields != null) {
			if (queryInfo.getQueryFields() == null) {
				queryInfo.setQueryFields(new ArrayList<>());
			}
			queryInfo.getQueryFields().addAll(queryFields);
		}
		// The definition's query type always replaces the caller's, while its orderBy is used only
		// when the caller gave none.
		queryInfo.setQueryType(queryType);
		if (queryInfo.getOrderBy() == null) {
			queryInfo.setOrderBy(def.getOrderBy());
		}
		// Code types come from the definition, so the result carries labels for the definition's
		// coded fields.
		queryInfo.setFieldCodeTypes(def.getFieldCodeTypes());
		return commonQueryManager.query(queryInfo);
	}

}
