/*
 * Plain data holder for one code type's update check result. It carries the updater and code type,
 * the key and label field names, the ordering, the last update time, the update mode, the columns,
 * the query and removal expressions, and the fetched rows. The setters store the given references
 * directly, so the list fields share the caller's list.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import io.github.belrotra.smart.cq.selectcode.Column;

import java.util.Date;
import java.util.List;

/**
 * 通过通用查询-检查更新结果
 */
public class CommonCheckUpdateResultData {

    /**
     * The updater name is a plain string and is not checked here against any registered updater.
     */
    private String updater;

    private String codeType;

    private String keyFieldName;

    private String labelFieldName;

    private String orderBy;

    /**
     * The Date is stored and returned as the same mutable instance, not a copy.
     */
    private Date lastUpdate;

    private String updateMode;

    /**
     * Holds the column list exactly as given to the setter; it is null until set.
     */
    private List<Column> columns;
    /**
     * {@link SelectCodeUpdateOptions#getOnQueryExpression()}
     */
    private String onQueryExpression;
    /**
     * {@link SelectCodeUpdateOptions#getOnUpdateRemoveExpression()}
     */
    private String onUpdateRemoveExpression;
    /**
     * Holds rows of any element type; nothing in this class ties them to keyFieldName or
     * labelFieldName.
     */
    private List<?> codeDatas;

    public List<?> getCodeDatas() {
        return codeDatas;
    }

    public void setCodeDatas(List<?> codeDatas) {
        this.codeDatas = codeDatas;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    public void setKeyFieldName(String keyFieldName) {
        this.keyFieldName = keyFieldName;
    }

    public String getLabelFieldName() {
        return labelFieldName;
    }

    public void setLabelFieldName(String labelFieldName) {
        this.labelFieldName = labelFieldName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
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
}
