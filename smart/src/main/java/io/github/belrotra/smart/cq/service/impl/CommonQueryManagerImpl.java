/*
 * Implements the common-query service by routing each request through the handlers, resolvers,
 * select-code providers and updaters held by the injected query source. query tries remote
 * handlers first, then local resolvers, and then fills in page info and code labels;
 * queryWithTyped and the select-code lookups build on it. Each select-code method finds the
 * SelectCode for a code type through getSelectCode, hands remote ones to the source's remote
 * select-code handler, and otherwise adds key or label filters to the code's own query info and
 * runs that through query. Update checks group the caller's infos by updater name, with a null
 * name grouped as "$default$", and ask each registered updater in turn.
 */
package io.github.belrotra.smart.cq.service.impl;

import io.github.belrotra.smart.cq.CommonQuerySource;
import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.TypedQueryResultData;
import io.github.belrotra.smart.cq.resolver.QueryResolver;
import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.cq.selectcode.provider.SelectCodeProvider;
import io.github.belrotra.smart.cq.selectcode.support.BaseRemoteSelectCode;
import io.github.belrotra.smart.cq.selectcode.updater.CheckUpdaterInfo;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResult;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.CommonSelectCodeUpdater;
import io.github.belrotra.smart.cq.selectcode.updater.DictCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.DictSelectCodeUpdater;
import io.github.belrotra.smart.cq.service.CommonQueryManager;
import io.github.belrotra.smart.cq.support.RemoteQueryHandler;
import io.github.belrotra.smart.cq.utils.CommonQueryUtils;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 查询管理
 */
public class CommonQueryManagerImpl implements CommonQueryManager {
	/**
	 * Logger is named after the interface, not this implementation class.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(CommonQueryManager.class);
	
	/**
	 * Injected by the container; every handler, resolver, provider and updater used below is
	 * looked up through this source.
	 */
	@Resource
	private CommonQuerySource querySource;
	
	/**
	 * Asks the providers in list order and returns the first non-null match, so an earlier
	 * provider shadows a later one that knows the same code type; a blank or null type fails the
	 * assertion and an unknown type throws IllegalArgumentException.
	 */
	private SelectCode getSelectCode(String codeType) {
		Assert.hasText(codeType,"code type can't be null");
		List<SelectCodeProvider> providers = querySource.getSelectCodeProviders();
		SelectCode selectCode = null;
		for(SelectCodeProvider provider:providers) {
			selectCode = provider.getSelectCode(codeType);
			if(selectCode!=null) break;
		}
		if(selectCode==null) throw new IllegalArgumentException("code type:"+codeType+" can't be found!");
		return selectCode;
	}
	
	/**
	 * Remote handlers get the first chance and local resolvers are tried only when all of them
	 * return null. Any exception from either loop is logged and rethrown wrapped in
	 * IllegalStateException, while a result that is still null throws its own
	 * IllegalStateException outside the try, so it is not wrapped twice.
	 */
	@Override
	public QueryResultData query(QueryInfo queryInfo) {
		Assert.notNull(queryInfo,"query info not be null");
		QueryResultData data = null;
		try {
			List<RemoteQueryHandler> remoteQueryHandlers = querySource.getRemoteQueryHandlers();
			for(RemoteQueryHandler remoteQueryHandler:remoteQueryHandlers) {
				data = remoteQueryHandler.queryRemote(queryInfo);
				if(data!=null) break;
			}
			
			if(data==null) {
				List<QueryResolver> resolvers = querySource.getQueryResolver();
				for(QueryResolver resolver:resolvers) {
					data = resolver.resolve(queryInfo);
					if (data != null) {
						break;
					}
				}
			}
		}catch(Exception ex) {
			LOG.error("CommonQueryManager.query",ex);
			throw new IllegalStateException(ex);
		}
		if(data==null) {
			throw new IllegalStateException("unkown query type："+queryInfo.getQueryType());
		}
		
		// Keeps a page info set by the resolver and falls back to the caller's only when the
		// result has none.
		if(data.getPageInfo()==null) data.setPageInfo(queryInfo.getPageInfo());
		// Labels are looked up only when the caller mapped field names to code types, using the
		// rows just returned.
		if(queryInfo.getFieldCodeTypes()!=null) {
			Map<String, Map<Object,String>> codeValues = getCodeValues(data.getDataList(),queryInfo.getFieldCodeTypes());
			data.setSelectCodeValues(codeValues);
		}
		return data;
	}
	
		
	/**
	 * A non-null typed result from a remote handler is returned as is, with no page or label
	 * fill-in; otherwise the untyped query runs, which asks the remote handlers again through
	 * queryRemote.
	 */
	@Override
	public <T> TypedQueryResultData<T>  queryWithTyped(QueryInfo queryInfo,Class<T> clazz) {
		List<RemoteQueryHandler> remoteQueryHandlers = querySource.getRemoteQueryHandlers();
		for(RemoteQueryHandler remoteQueryHandler:remoteQueryHandlers) {
			TypedQueryResultData<T> result = remoteQueryHandler.queryRemoteWithTyped(queryInfo,clazz);
			if(result!=null) return result;
		}
		
		QueryResultData data = query(queryInfo);
		TypedQueryResultData<T> result = new TypedQueryResultData<T>();
		result.setPageInfo(data.getPageInfo());
		result.setSelectCodeValues(data.getSelectCodeValues());
		List<?> dataList = data.getDataList();
		// Only the first element is checked: an empty list, a null class, a null first row, or a
		// first row already of the requested type makes the list pass through unchanged under an
		// unchecked cast.
		if(CollectionUtils.isEmpty(dataList)||clazz==null||dataList.get(0)==null||clazz.isAssignableFrom(dataList.get(0).getClass())) {
			result.setDataList((List<T>) dataList);
		}else {
			List<T> list = new ArrayList<>(dataList.size());
			// For a Map target each row is copied into a new HashMap of its properties, and a null
			// row becomes an empty map, so the list keeps its size.
			if(Map.class.isAssignableFrom(clazz)) {
				//clazz为map，要转map
				T obj = null;
				for(Object item:dataList) {
					if(item==null) {
						obj = (T) new HashMap<String, Object>(0);
					}else {
						obj = (T) new HashMap<String, Object>(BeanUtils.toMap(item));
					}
					list.add(obj);
				}
			}else {
				for(Object item:dataList) {
					list.add(BeanUtils.convert(item,clazz));
				}
			}
			
			result.setDataList(list);
		}
		return result;
	}
	
	@Override
	public SelectCodeData querySelectCodeData(QueryInfo queryInfo) {
		Assert.notNull(queryInfo,"query info not be null");
		SelectCode selectCode = getSelectCode(queryInfo.getQueryType());
		// Remote code types are answered entirely by their handler, skipping the local query
		// below.
		if(selectCode instanceof BaseRemoteSelectCode) {
			BaseRemoteSelectCode rsc = (BaseRemoteSelectCode)selectCode;
			return querySource.getRemoteSelectCodeHandler(rsc).querySelectCodeData(rsc,queryInfo);
		}
		QueryInfo selectCodeQueryInfo = selectCode.queryInfo();
		// The caller's page info always replaces the code's own, even when it is null; the
		// caller's filters are appended to the code's filters, and its order-by wins only when
		// non-empty.
		selectCodeQueryInfo.setPageInfo(queryInfo.getPageInfo());
		if(selectCodeQueryInfo.getQueryFields()==null) selectCodeQueryInfo.setQueryFields(new ArrayList<>());
		if(queryInfo.getQueryFields()!=null) selectCodeQueryInfo.getQueryFields().addAll(queryInfo.getQueryFields());
		if(!StringUtils.isEmpty(queryInfo.getOrderBy())) selectCodeQueryInfo.setOrderBy(queryInfo.getOrderBy());
		QueryResultData data = query(selectCodeQueryInfo);
		SelectCodeData selectCodeData = new SelectCodeData();
		selectCodeData.setCodeType(selectCode.getCodeType());
		selectCodeData.setDataList(data.getDataList());
		selectCodeData.setPageInfo(data.getPageInfo());
		selectCodeData.setKeyFieldName(selectCode.getKeyFieldName());
		selectCodeData.setLabelFieldName(selectCode.getLabelFieldName());
		// Writes the resolved code type back into the caller's query info.
		queryInfo.setQueryType(selectCode.getCodeType());
		return selectCodeData;
	}	
	
	@Override
	public List<SelectCodeData> querySelectCodeDatas(List<QueryInfo> queryInfos) {
		List<SelectCodeData> datas = new ArrayList<>();
		for(QueryInfo queryInfo:queryInfos) {
			datas.add(this.querySelectCodeData(queryInfo));
		}
		return datas;
	}
	@Override
	public Map<String,Map<Object,String>> getSelectCodeValuesByKeys(Map<String, String> codeTypeKeys){
		Assert.notNull(codeTypeKeys, "codeTypeKeys can't be null!");
		Map<String,Map<Object,String>> selectCodeValues = new HashMap<>(codeTypeKeys.size());
		for(Map.Entry<String, String> entry:codeTypeKeys.entrySet()) {
			String codeType = entry.getKey();
			Map<Object,String> codeValue = this.getSelectCodeValueByKey(codeType,entry.getValue());
			selectCodeValues.put(codeType,codeValue);
		}
		return selectCodeValues;
	}
	
	@Override
	public Map<Object,String> getSelectCodeValueByKey(String codeType,Object keyValue){
		Map<Object,String> codeValues = new HashMap<>(1);
		// A null or empty-string key returns an empty map without looking up the code type.
		if(StringUtils.isEmpty(keyValue)) return codeValues;
		SelectCode selectCode = getSelectCode(codeType);
		if(selectCode instanceof BaseRemoteSelectCode) {
			BaseRemoteSelectCode rsc = (BaseRemoteSelectCode)selectCode;
			return querySource.getRemoteSelectCodeHandler(rsc).getSelectCodeValueByKey(rsc,keyValue);
		}
		QueryInfo selectCodeQueryInfo = selectCode.queryInfo();
		QueryField queryField = new QueryField();
		queryField.setFieldName(selectCode.getKeyFieldName());
		queryField.setFieldType(selectCode.getKeyFieldType());
		// A string is split on commas, so "1,2,3" becomes an "in" filter on ["1","2","3"];
		// collections and arrays also use "in", and any other single value uses "=".
		if(keyValue instanceof String) {
			queryField.setOperator("in");
			queryField.setFieldValue(keyValue.toString().split(","));
		}else if(keyValue instanceof Collection || keyValue.getClass().isArray()) {
			queryField.setOperator("in");
			queryField.setFieldValue(CommonQueryUtils.toArray(keyValue));
		}else {
			queryField.setOperator("=");
			queryField.setFieldValue(keyValue);
		}
		
	    
		// Adds the key filter to the code's own query fields before running it through query.
		selectCodeQueryInfo.getQueryFields().add(queryField);

		List<?> codeValuesDataList = query(selectCodeQueryInfo).getDataList();
		for(Object codeValueDataItem:codeValuesDataList) {
			Map<String,Object> itemVals = BeanUtils.toMap(codeValueDataItem);
			// A null label stays null and is removed below, and a null key is stored as a null map
			// key; rows sharing a key keep the last label.
			codeValues.put(itemVals.get(selectCode.getKeyFieldName()),CommonQueryUtils.toString(itemVals.get(selectCode.getLabelFieldName()),null));
		}
		// Iterates over an array copy of the keys so entries can be removed from the map during
		// the loop.
		for(Object codeValue:codeValues.keySet().toArray()) {
			//移除null的数据
			if(codeValues.get(codeValue)==null) {
				codeValues.remove(codeValue);
			}
		}
		return codeValues;
	}	
	
	
	
	@Override
	public List<Object> getSelectCodeKeysByValue(String codeType, String codeValue) {
		List<Object> keys = new ArrayList<>(1);
		// An empty label returns an empty list; otherwise "a,b" is split into an "in" filter on
		// the label field.
		if(StringUtils.isEmpty(codeValue)) return keys;
		SelectCode selectCode = getSelectCode(codeType);
		if(selectCode instanceof BaseRemoteSelectCode) {
			BaseRemoteSelectCode rsc = (BaseRemoteSelectCode)selectCode;
			return querySource.getRemoteSelectCodeHandler(rsc).getSelectCodeKeysByValue(rsc,codeValue);
		}
		QueryInfo selectCodeQueryInfo = selectCode.queryInfo();
		QueryField queryField = new QueryField();
		queryField.setFieldName(selectCode.getLabelFieldName());
		queryField.setOperator("in");
		queryField.setFieldValue(codeValue.split(","));
		queryField.setFieldType(selectCode.getKeyFieldType());
		selectCodeQueryInfo.getQueryFields().add(queryField);
		List<?> codeValuesDataList = query(selectCodeQueryInfo).getDataList();
		// Keys are added in row order, once per matching row, so two rows with the same key give
		// that key twice.
		for(Object codeValueDataItem:codeValuesDataList) {
			Map<String,Object> itemVals = BeanUtils.toMap(codeValueDataItem);
			keys.add(itemVals.get(selectCode.getKeyFieldName()));
		}
		return keys;
	}
	
	/**
	 * Collects the distinct non-null field values per code type first, then runs one lookup per
	 * code type. For example, rows with status 1, 2, 1 mapped to type S give the keys {1,2} and a
	 * single "in" query for S.
	 */
	@Override
	public Map<String,Map<Object,String>> getCodeValues(List<?> dataList, Map<String, String> fieldNameCodeTypes){
		if(CollectionUtils.isEmpty(dataList) || CollectionUtils.isEmpty(fieldNameCodeTypes))return Collections.emptyMap();
		//codeType,key=codeKey,value=label
		Map<String,Map<Object,String>> codeValues = new HashMap<>(fieldNameCodeTypes.size());
		for(Object dataItem:dataList) {
			Map<String,Object> dataItemMap = BeanUtils.toMap(dataItem);
			for(Map.Entry<String, String> entry:fieldNameCodeTypes.entrySet()) {
				String codeType = entry.getValue();
				Map<Object,String> values = codeValues.get(codeType);
				// A map is created for each code type even when no row has a value, so such types
				// appear in the result with an empty map.
				if(values == null) {
					values = new HashMap<>(1);
					codeValues.put(codeType,values);
				}
				Object codeKey = dataItemMap.get(entry.getKey());
				if(codeKey!=null) {
					// The null value is only a placeholder; the key set is what gets queried
					// below.
					values.put(codeKey,null);
				}
			}
		}
		
		for(Map.Entry<String,Map<Object,String>> entry:codeValues.entrySet()) {
			Map<Object,String> values = entry.getValue();
			if(!values.isEmpty()) {
				// Passing the key set, a Collection, sends the lookup down the "in" branch of
				// getSelectCodeValueByKey; keys with no label found are dropped when the map is
				// refilled.
				Map<Object,String> itemCodeValues = this.getSelectCodeValueByKey(entry.getKey(),values.keySet());
				values.clear();//替换为查询到的key与label
				values.putAll(itemCodeValues);
			}
		}
		return codeValues;
	}

	@Override
	public Map<String, Object> getSelectCodeOpt(String codeType) {
		SelectCode selectCode = getSelectCode(codeType);
		if(selectCode instanceof BaseRemoteSelectCode) {
			BaseRemoteSelectCode rsc = (BaseRemoteSelectCode)selectCode;
			return querySource.getRemoteSelectCodeHandler(rsc).getSelectCodeOpt(rsc);
		}
		// For a local code type the options are the values the SelectCode itself exposes.
		return selectCode.exposeValues();
	}
	
	@Override
	public Map<String,Map<String,Object>> getSelectCodeOpts(List<String> codeTypes){
		Assert.notNull(codeTypes, "codeTypes can't be null!");
		Map<String,Map<String,Object>> result =  new HashMap<String,Map<String,Object>>(codeTypes.size());
		for(String codeType:codeTypes) {
			Map<String, Object> opts = this.getSelectCodeOpt(codeType);
			// Code types whose options are null are left out of the result map.
			if(opts!=null) {
				result.put(codeType, opts);
			}
		}
		return result;
	}

	@Override
	public List<CommonCheckUpdateResult> checkCommonSelectCodeUpdate(List<CheckUpdaterInfo> infos){
		List<CommonCheckUpdateResult> result = new ArrayList<CommonCheckUpdateResult>(10);
		Map<String,List<CheckUpdaterInfo>> infoMap = Collections.emptyMap();
		if(!CollectionUtils.isEmpty(infos)) {
			// Infos with a null updater name are grouped under "$default$", the key that the
			// default updater's name is matched against.
			infoMap =infos.stream().collect(Collectors.groupingBy(item -> BeanUtils.ifnull(item.getUpdater(),"$default$")));
		}
		
		Collection<CommonSelectCodeUpdater> updaters = querySource.getCommonSelectCodeUpdaters();
		for(CommonSelectCodeUpdater updater:updaters) {
			// An updater with no matching infos receives null from the map, not an empty list, and
			// a null result is left out of the output.
			List<CheckUpdaterInfo> updaterInfos = infoMap.get(updater.getUpdaterName());
			CommonCheckUpdateResult updateResult  = updater.checkForUpdate(updaterInfos);
			if(updateResult!=null) result.add(updateResult);
		}
		return result;
	}

	@Override
	public CommonCheckUpdateResultData getCommonSelectCodeUpdatedData(CheckUpdaterInfo info) {
		CommonCheckUpdateResultData result = null;
		// A null info returns null, as does an updater name the source cannot find.
		if(info ==null) return result;
		CommonSelectCodeUpdater updater = querySource.getCommonSelectCodeUpdater(info.getUpdater());
		if(updater!=null) {
			result = updater.getUpdatedData(info);
		}
		return result;
	}

	@Override
	public List<DictCheckUpdateResultData> checkDictSelecCodeUpdate(List<CheckUpdaterInfo> infos) {
		Map<String,List<CheckUpdaterInfo>> infoMap = Collections.emptyMap();
		if(!CollectionUtils.isEmpty(infos)) {
			infoMap =infos.stream().collect(Collectors.groupingBy(item -> BeanUtils.ifnull(item.getUpdater(),"$default$")));
		}
		List<DictCheckUpdateResultData> result = new ArrayList<DictCheckUpdateResultData>(10);
		Collection<DictSelectCodeUpdater> updaters = querySource.getDictSelectCodeUpdaters();
		for(DictSelectCodeUpdater updater:updaters) {
			List<CheckUpdaterInfo> updaterInfos = infoMap.get(updater.getUpdaterName());
			Date lastUpdate = null;
			// Only the first info's last-update date is passed per updater; null is passed when
			// the caller sent none for that updater. Each updater's result is added, including a
			// null one.
			if(!CollectionUtils.isEmpty(updaterInfos)) lastUpdate = updaterInfos.get(0).getLastUpdate();
		
			DictCheckUpdateResultData data = updater.checkForUpdate(lastUpdate);
			result.add(data);
		}
		return result;
	}

}
