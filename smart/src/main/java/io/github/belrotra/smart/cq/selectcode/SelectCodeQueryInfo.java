/*
 * Query info that also carries the select code it was built from; SelectCode.queryInfo stores a
 * copy here.
 */
package io.github.belrotra.smart.cq.selectcode;

import io.github.belrotra.smart.framework.service.support.QueryInfo;

public class SelectCodeQueryInfo extends QueryInfo {
    private SelectCode selectCode;

    public SelectCode getSelectCode() {
        return selectCode;
    }

    public void setSelectCode(SelectCode selectCode) {
        this.selectCode = selectCode;
    }
}
