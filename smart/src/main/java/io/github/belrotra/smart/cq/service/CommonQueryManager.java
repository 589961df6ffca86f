package io.github.belrotra.smart.cq.service;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.TypedQueryResultData;
import io.github.belrotra.smart.cq.selectcode.SelectCodeData;
import io.github.belrotra.smart.cq.selectcode.updater.CheckUpdaterInfo;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResult;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.DictCheckUpdateResultData;
import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;
import io.github.belrotra.smart.framework.service.support.QueryInfo;

import java.util.List;
import java.util.Map;

/**
 * 通用查询管理
 */
public interface CommonQueryManager extends MybatisManager {
	
	/**
	 * 执行通用查询
	 * @param queryInfo
	 * @return
	 */
	QueryResultData query(QueryInfo queryInfo);
	
	/**
	 * 执行通用查询,返回指定类型对象list
	 * @param <T>
	 * @param queryInfo
	 * @param clazz
	 * @return
	 */
	<T> TypedQueryResultData<T>  queryWithTyped(QueryInfo queryInfo,Class<T> clazz);
	
	/**
	 * 找到下拉码表数据，即key和value键值对
	 * @param queryInfo
	 * @return
	 */
	SelectCodeData querySelectCodeData(QueryInfo queryInfo);
	
	/**
	 * 获取多个的下拉码表数据
	 * @param queryInfos
	 * @return
	 */
	List<SelectCodeData> querySelectCodeDatas(List<QueryInfo> queryInfos);
	
	/**
	 * 根据key获取多个码表值
	 * @param codeTypeKeys key值为码表类型，value值为主键值,多个值采用分割符分隔，如1,2,3
	 * @return key值为码表类型，value值为对应的码表值
	 */
	Map<String,Map<Object,String>> getSelectCodeValuesByKeys(Map<String,String> codeTypeKeys);
	
	/**
	 * 获取codeType 对应的下拉框值
	 * @param codeType
	 * @param key key值,如1或1,2等
	 * @return key为{@linkplain SelectCode#getKeyFieldName()}配置的属性名对应的值,value为{@link SelectCode#getLabelFieldName()}配置的属性名对应的值
	 */
	Map<Object,String> getSelectCodeValueByKey(String codeType,Object key);
	
	/**
	 * 获取多个下拉码表值
	 * @param codeType 下拉码表类型
	 * @param codeValue 非空的code值，即{@link SelectCode#getLabelFieldName()}属性的值
	 * @return 返回{@linkplain SelectCode#getKeyFieldName()}属性对应的值
	 */
	List<Object> getSelectCodeKeysByValue(String codeType,String codeValue);
	
	/**
	 * 根据数据列表中各字段对应的码表类型，查询出字段值对应的码表值
	 * @param dataList
	 * @param properties key为字段名，value为码表类型
	 * @return key为码表类型，value为码表key与label的对应关系
	 */
	Map<String,Map<Object,String>> getCodeValues(List<?> dataList,Map<String,String> properties);
	
	/**
	 * 获取下拉码表值的选项
	 * @param codeType
	 * @return 
	 */
	Map<String,Object> getSelectCodeOpt(String codeType);
	
	/**
	 * 批量获取多类型的下拉码表选项
	 * @param codeTypes
	 * @return Map<String,Map<String,Object>>，外层map的key为codeType
	 */
	Map<String,Map<String,Object>> getSelectCodeOpts(List<String> codeTypes);
	
	/**
	 * 检测指定的多个values是否有更新，updater为空的数据使用默认updater
	 * @param values
	 * @return
	 */
	List<CommonCheckUpdateResult> checkCommonSelectCodeUpdate(List<CheckUpdaterInfo> values);
	
	/**
	 * 获取一个指定的updater更新数据
	 * @param values
	 * @return
	 */
	CommonCheckUpdateResultData getCommonSelectCodeUpdatedData(CheckUpdaterInfo values);
	
	
	/**
	 * 检测通用查询字典表的改变，如下拉码表多语言对应的查询<br>
	 * updater值取{@linkplain CheckUpdaterInfo#getUpdater()}，为空时使用默认updater
	 * @param updater
	 * @return
	 */
	List<DictCheckUpdateResultData> checkDictSelecCodeUpdate(List<CheckUpdaterInfo> updater);
}
