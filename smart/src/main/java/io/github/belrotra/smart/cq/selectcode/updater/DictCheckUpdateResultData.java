/*
 * Adds the updated rows to its base, in a map from each code type to that type's list.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import java.util.List;
import java.util.Map;

/**
 * 字典方式-检查更新结果，更新的数据按码表类型分组
 */
public class DictCheckUpdateResultData extends CommonCheckUpdateResultData {

    private Map<String, List<?>> selectCodeDatas;

    public Map<String, List<?>> getSelectCodeDatas() {
        return selectCodeDatas;
    }

    public void setSelectCodeDatas(Map<String, List<?>> selectCodeDatas) {
        this.selectCodeDatas = selectCodeDatas;
    }
}
