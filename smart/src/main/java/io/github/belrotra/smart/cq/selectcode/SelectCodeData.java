/*
 * Adds the code type and the key and label field names to the general query result; like its base,
 * it holds plain properties with no checks.
 */
package io.github.belrotra.smart.cq.selectcode;

import io.github.belrotra.smart.cq.QueryResultData;

/**
 * 下拉码表数据：查询结果加上码表类型及key、label字段名
 */
public class SelectCodeData extends QueryResultData {

    private String codeType;
    private String keyFieldName;
    private String labelFieldName;

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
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
}
