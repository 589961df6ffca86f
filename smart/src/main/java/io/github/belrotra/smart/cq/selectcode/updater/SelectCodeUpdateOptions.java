/*
 * Collects the queries and settings that drive a select code updater: a check query, a data query,
 * the update mode, filter expressions, whether a last-update time is required, and the parameter
 * fields the queries share. Values can be set one by one. byApplyCode instead derives them from a
 * persisted model class, building SQL over its mapped table and first primary key, filtered
 * through bas_apply_code rows, and then registers this object on the given SelectCode.
 * AbstractSelectCodeUpdater reads these settings when it runs the check query.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.data.object.Holders;
import io.github.belrotra.smart.data.object.PersisterClass;
import io.github.belrotra.smart.data.object.PropertyColumn;
import io.github.belrotra.smart.framework.service.support.QueryField;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Updater 默认为增量更新模式
 */
public class SelectCodeUpdateOptions {

    /**
     * 检查是否更新的查询
     *
     * <p><pre>
     * {@code
     *   约定 v 为查询结果，表示 是否需要进行数据更新。
     * }
     * </pre>
     * </p>
     *
     */
    private String checkUpdateQueryType;
    /**
     * Query for the code data itself; byApplyCode sets it to a SELECT * over the model's table.
     */
    private String allDataQueryType;

    /**
     * 更新模式：full 全量，delta 增量
     * <p>
     * 默认为增量更新模式
     */
    private String updateMode="delta";
    /**
     * 查询下拉码数据时的条件表达式
     */
    private String onQueryExpression;
    /**
     * 更新时移除已存在的下拉码数据的条件表达式
     */
    private String onUpdateRemoveExpression;
    /**
     * Defaults to true. When it is true, query in AbstractSelectCodeUpdater fills a null last
     * update with a constant date and adds a lastUpdate field if no placeholder exists.
     * byFullApplyCode turns it off.
     */
    private Boolean needLastUpdate=true;
    /**
     * 更新检查查询的参数，值为 $lastUpdate 的字段会替换为上次更新时间
     */
    private List<QueryField> updaterQueryFields;
    private String codeTypeFieldName;

    public String getCheckUpdateQueryType() {
        return checkUpdateQueryType;
    }

    public void setCheckUpdateQueryType(String checkUpdateQueryType) {
        this.checkUpdateQueryType = checkUpdateQueryType;
    }

    public String getAllDataQueryType() {
        return allDataQueryType;
    }

    public void setAllDataQueryType(String allDataQueryType) {
        this.allDataQueryType = allDataQueryType;
    }

    public List<QueryField> getUpdaterQueryFields() {
        return updaterQueryFields;
    }

    /**
     * Null is ignored. The first non-null list is kept by reference and later lists are appended
     * to it, so later merges and adds change the caller's first list.
     */
    public void setUpdaterQueryFields(List<QueryField> updaterQueryFields) {
        if (updaterQueryFields != null) {
            if (this.updaterQueryFields != null) {
                this.updaterQueryFields.addAll(updaterQueryFields);
            } else {
                this.updaterQueryFields = updaterQueryFields;
            }
        }
    }

    public void addUpdaterQueryField(QueryField queryField) {
        if (updaterQueryFields == null ) {
            updaterQueryFields = new ArrayList<>(1);
        }
        updaterQueryFields.add(queryField);
    }

    public String getCodeTypeFieldName() {
        return codeTypeFieldName;
    }

    public void setCodeTypeFieldName(String codeTypeFieldName) {
        this.codeTypeFieldName = codeTypeFieldName;

    }

    /**
     * Defaults to full mode. For example, byApplyCode(Dept.class, sc) checks every apply-code row
     * of the office without a time filter.
     */
    public SelectCodeUpdateOptions byApplyCode(Class<?> modelClass, SelectCode sc) {
        return byApplyCode(modelClass, sc, "full");
    }

    public SelectCodeUpdateOptions byApplyCode(Class<?> modelClass, SelectCode sc, String updateModel) {
        // Any other value, including null, is stored as given and takes the incremental path,
        // which uses a modify_time filter.
        if ("full".equals(updateModel)) {
            return byFullApplyCode(modelClass, sc);
        }
        setUpdateMode(updateModel);
        // setUpdateMode has already run, so if an Assert below throws IllegalArgumentException,
        // the mode stays changed. Only the first primary key column is joined to basic_code.
        PersisterClass<?> pc = Holders.getPersisterClass(modelClass);
        String tableName = pc.getMappingName();
        Assert.hasText(tableName, "modelClass not a persister class ->" +modelClass);
        List<PropertyColumn> keys = pc.getPrimaryKeys();
        Assert.notEmpty(keys, "modelClass no any primary key!");
        PropertyColumn id = keys.get(0);
        // Yields rows with v = 1 for matching apply-code rows; checkHashUpdated reads the single
        // value of the first row, and 1 counts as an update.
        checkUpdateQueryType = "select 1 as v from bas_apply_code where apply_code_type = :applyCodeType and modify_time >= :lastUpdate and office_code= :officeCode";
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT *").append(" FROM ").append(tableName).append(' ');
        // 按应用码表（别名 bac）过滤本机构在上次更新后变动的数据
        builder.append("WHERE ")
            .append(String.format("exists(select 1 from bas_apply_code bac where bac.apply_code_type= :applyCodeType and bac.basic_code=%s and bac.modify_time >= :lastUpdate and bac.office_code=:officeCode)", id.getColumn()));
        allDataQueryType = builder.toString();
        // Replaces any earlier query fields instead of merging them as setUpdaterQueryFields does.
        updaterQueryFields = new ArrayList<>(3);
        // The apply code type is the simple class name; for example, com.x.Dept gives Dept.
        String applyCodeType = modelClass.getSimpleName();
        QueryField codeTypeQueryField = new QueryField();
        codeTypeQueryField.setFieldName("applyCodeType");
        codeTypeQueryField.setFieldValue(applyCodeType);
        updaterQueryFields.add(codeTypeQueryField);

        QueryField lastUpdateQueryField = new QueryField();
        lastUpdateQueryField.setFieldName("lastUpdate");
        // AbstractSelectCodeUpdater.query replaces this $lastUpdate placeholder with the actual
        // date when it builds the query.
        lastUpdateQueryField.setFieldValue("$lastUpdate");
        updaterQueryFields.add(lastUpdateQueryField);

        QueryField officeCodeQueryField = new QueryField();
        officeCodeQueryField.setFieldName("officeCode");
        officeCodeQueryField.setFieldType("session");
        officeCodeQueryField.setFieldStringValue("officeCode");
        updaterQueryFields.add(officeCodeQueryField);

        // Registered on the select code only after every field is set.
        sc.setUpdateOptions(this);
        return this;
    }

    private SelectCodeUpdateOptions byFullApplyCode(Class<?> modelClass, SelectCode sc) {
        setUpdateMode("full");
        // Full mode needs no time window, so query adds no lastUpdate field, and the SQL below has
        // no modify_time condition.
        setNeedLastUpdate(false);
        PersisterClass<?> pc = Holders.getPersisterClass(modelClass);
        String tableName = pc.getMappingName();
        Assert.hasText(tableName, "modelClass not a persister class ->" +modelClass);
        List<PropertyColumn> keys = pc.getPrimaryKeys();
        Assert.notEmpty(keys, "modelClass no any primary key!");
        PropertyColumn id = keys.get(0);
        checkUpdateQueryType = "select 1 as v from bas_apply_code where apply_code_type = :applyCodeType and office_code= :officeCode";
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT *").append(" FROM ").append(tableName).append(' ');
        // 按应用码表（别名 bac）过滤本机构的全部数据
        builder.append("WHERE ")
            .append(String.format("exists(select 1 from bas_apply_code bac where bac.apply_code_type= :applyCodeType and bac.basic_code=%s and bac.office_code=:officeCode)", id.getColumn()));
        allDataQueryType = builder.toString();
        updaterQueryFields = new ArrayList<>(3);
        String applyCodeType = modelClass.getSimpleName();
        QueryField codeTypeQueryField = new QueryField();
        codeTypeQueryField.setFieldName("applyCodeType");
        codeTypeQueryField.setFieldValue(applyCodeType);
        updaterQueryFields.add(codeTypeQueryField);

        QueryField officeCodeQueryField = new QueryField();
        officeCodeQueryField.setFieldName("officeCode");
        officeCodeQueryField.setFieldType("session");
        officeCodeQueryField.setFieldStringValue("officeCode");
        updaterQueryFields.add(officeCodeQueryField);

        sc.setUpdateOptions(this);
        return this;
    }

    public String getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(String updateMode) {
        this.updateMode = updateMode;
    }

    public String getOnQueryExpression() {
        return onQueryExpression;
    }

    public void setOnQueryExpression(String onQueryExpression) {
        this.onQueryExpression = onQueryExpression;
    }

    public String getOnUpdateRemoveExpression() {
        return onUpdateRemoveExpression;
    }

    public void setOnUpdateRemoveExpression(String onUpdateRemoveExpression) {
        this.onUpdateRemoveExpression = onUpdateRemoveExpression;
    }

    public Boolean getNeedLastUpdate() {
        return needLastUpdate;
    }

    public void setNeedLastUpdate(Boolean needLastUpdate) {
        this.needLastUpdate = needLastUpdate;
    }
}
