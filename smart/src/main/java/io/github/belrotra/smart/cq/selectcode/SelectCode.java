/*
 * Defines a code list by code type, key field type and display columns, with fluent builders that
 * add conditions to the inherited query field list. The builders return this so calls can be
 * chained. copy yields an independent definition, and queryInfo packs the query type, a new list
 * of the conditions, the sort order and such a copy into a query-info object.
 */
package io.github.belrotra.smart.cq.selectcode;

import io.github.belrotra.smart.cq.ApplyCodeQueryField;
import io.github.belrotra.smart.cq.SqlCondQeuryField;
import io.github.belrotra.smart.framework.service.support.QueryField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;

public class SelectCode extends BaseSelectCode{
    
    /**
     * 代码类型
     */
    private String codeType;
    
    /**
     * key字段类型
     */
    private String keyFieldType;
    /**
     * 代码列信息，用于设定显示的字段
     */
    private List<Column> columns;

    /**
     * Creates and stores a list when none exists, then adds to the list getQueryFields returns, so
     * conditions keep call order.
     */
    public SelectCode queryField(String fieldName, String operator, Object fieldValue) {
        QueryField qf = new QueryField();
        qf.setFieldName(fieldName);
        qf.setOperator(operator);
        qf.setFieldValue(fieldValue);
        List<QueryField> list = getQueryFields();
        if (list == null) {
            list = new ArrayList<>();
            setQueryFields(list);
        }
        list.add(qf);
        return this;
    }
    
    /**
     * Same as above, but also records the value's field type.
     */
    public SelectCode queryField(String fieldName, String operator,String fieldType, Object fieldValue) {
        QueryField qf = new QueryField();
        qf.setFieldName(fieldName);
        qf.setOperator(operator);
        qf.setFieldValue(fieldValue);
        qf.setFieldType(fieldType);
        List<QueryField> list = getQueryFields();
        if (list == null) {
            list = new ArrayList<>();
            setQueryFields(list);
        }
        list.add(qf);
        return this;
    }

	/**
	 * Builds a new list with this condition first and the earlier ones after it, so it comes
	 * before them; e.g. [a, b] becomes [apply, a, b].
	 */
	public SelectCode applyCode(String keyColumnName, String applyCodeType) {
		QueryField qf = new ApplyCodeQueryField(keyColumnName,applyCodeType);
		List<QueryField> list = new ArrayList<>();
		list.add(qf);
		if(getQueryFields()!=null) {
			list.addAll(getQueryFields());
		}
		setQueryFields(list);
		return this;
	}

	/**
	 * Same ordering; the supplier is stored on the condition as its parameter supplier.
	 */
	public SelectCode applyCode(String keyColumnName, String applyCodeTyp,Supplier<Object> officeCodeHandler) {
		ApplyCodeQueryField qf = new ApplyCodeQueryField(keyColumnName,applyCodeTyp);
		qf.setParamSupplier(officeCodeHandler);
		List<QueryField> list = new ArrayList<>();
		list.add(qf);
		if(getQueryFields()!=null) {
			list.addAll(getQueryFields());
		}
		setQueryFields(list);
		return this;
	}

    /**
     * @param field 字段名
     * @param title 标题
     * @return this
     */
    public SelectCode column(String field, String title) {
        // The column list is created on first use and keeps insertion order.
        Column col = new Column(title, field);
        if (columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(col);
        return this;
    }

    /**
     * @param field 字段名
     * @param title 标题
     * @return this
     */
    public SelectCode column(String field, String title, int width) {
        // As above, with a width.
        Column col = new Column(title, field);
        col.setWidth(width);
        if (columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(col);
        return this;
    }

    public String getCodeType() {
		return codeType;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

    public String getKeyFieldType() {
        return keyFieldType;
    }

    public void setKeyFieldType(String keyFieldType) {
        this.keyFieldType = keyFieldType;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    /**
     * Scalar settings are copied and conditions and columns are duplicated, so editing the copy's
     * lists leaves this one alone; update options are the same object. The result is always a
     * plain SelectCode, so subclass state such as static data is not carried.
     */
    public SelectCode copy(){
        SelectCode sc = new SelectCode();
        sc.codeType=codeType;
        sc.keyFieldType=keyFieldType;
        sc.setKeyFieldName(getKeyFieldName());
        sc.setLabelFieldName(getLabelFieldName());
        sc.setOrderBy(getOrderBy());
        sc.setQueryType(getQueryType());
        sc.setUpdateOptions(getUpdateOptions());
        List<QueryField> queryFields = getQueryFields();
        // A null or empty list leaves the copy's conditions unset.
        if(queryFields!=null && queryFields.size()>0){
            List<QueryField> qfs = new ArrayList<>(queryFields.size());
            for(QueryField qf:queryFields){
                // Other entries are rebuilt as plain QueryField objects with five properties, so
                // any other subclass type is lost.
                if(qf instanceof SqlCondQeuryField){
                    qfs.add(((SqlCondQeuryField) qf).copy());
                }else{
                    QueryField nQf = new QueryField();
                    nQf.setFieldName(qf.getFieldName());
                    nQf.setFieldStringValue(qf.getFieldStringValue());
                    nQf.setFieldType(qf.getFieldType());
                    nQf.setFieldValue(qf.getFieldValue());
                    nQf.setOperator(qf.getOperator());
                    qfs.add(nQf);
                }
            }
            sc.setQueryFields(qfs);
        }
        if(columns!=null){
            sc.columns = columns.stream().map(col->col.copy()).collect(Collectors.toList());
        }
        return sc;
    }

    public Map<String, Object> exposeValues() {
        // The columns entry is this object's own list, so changes made through the map reach it.
        Map<String, Object> map = new HashMap<>(5);
        map.put("codeType", codeType);
        map.put("orderBy", getOrderBy());
        map.put("keyFieldName",getKeyFieldName());
        map.put("labelFieldName",getLabelFieldName());
        map.put("columns",columns);
        return map;
    }

    /**
     * Uses the base query-info class; subclasses may override this to attach more.
     */
    public SelectCodeQueryInfo queryInfo(){
        return queryInfo(SelectCodeQueryInfo.class);
    }

    public <T extends SelectCodeQueryInfo> T queryInfo(Class<T> queryInfoClass){
        // Spring instantiates the class through its no-argument constructor.
        T queryInfo = BeanUtils.instantiateClass(queryInfoClass);
        queryInfo.setQueryType(getQueryType());
        List<QueryField> queryFields = getQueryFields();
        // The conditions go into a new list, so adding to the query info's list does not change
        // this definition, though the QueryField objects are shared; null becomes an empty list.
        if (queryFields == null){
            queryInfo.setQueryFields(new ArrayList<>());
        }else{
            queryInfo.setQueryFields(new ArrayList<>(queryFields));
        }

        queryInfo.setOrderBy(getOrderBy());
        // The attached definition is a copy, so later changes to this object do not reach the
        // query info.
        queryInfo.setSelectCode(copy());
        return queryInfo;
    }
}
