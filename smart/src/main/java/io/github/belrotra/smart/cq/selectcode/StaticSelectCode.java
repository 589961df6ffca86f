/*
 * Code list whose rows live in memory rather than being queried. Rows come from a map or a list,
 * and queryInfo attaches this instance so consumers can reach them.
 */
package io.github.belrotra.smart.cq.selectcode;

import io.github.belrotra.smart.utils.KeyValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.OrderComparator;
import org.springframework.util.StringUtils;

/**
 * 静态键值对代码，数据直接在SelectCode中描述，而不是采用QueryType查询，QueryType固定为QUERY_NAME
 *
 */
public class StaticSelectCode extends SelectCode implements InitializingBean {

    public static final String QUERY_NAME = "_NO_";

    /**
     * 代码数据，通常为KeyValuePair列表，也可为自定义bean
     */
    private List<Object> data = new ArrayList<>(3);

    public List<?> getCodeData(){
        return data;
    }

    /**
     * Null leaves data unchanged; otherwise one pair is made per entry, in the map's iteration
     * order.
     */
    public void setMapData(Map<Serializable,Serializable> mapData){
        if (mapData != null) {
            data.clear();
            for(Map.Entry<Serializable,Serializable> entry:mapData.entrySet()){
                KeyValuePair<Serializable,Serializable> pair = new KeyValuePair<>(entry.getKey(),entry.getValue());
                data.add(pair);
            }
        }
    }

    public void setData(List<?> data) {
        if(data!=null) {
            this.data.clear();
            this.data.addAll(data);
            // Only lists starting with a KeyValuePair are sorted; custom beans keep the given
            // order.
            if (!data.isEmpty() && data.get(0) instanceof KeyValuePair) {
                OrderComparator.sort(this.data);
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection; explicit names are kept, and empty ones default to
        // key and value.
        if(StringUtils.isEmpty(super.getKeyFieldName())){
            super.setKeyFieldName("key");
        }
        if(StringUtils.isEmpty(super.getLabelFieldName())){
            super.setLabelFieldName("value");
        }
    }

    @Override
    public SelectCodeQueryInfo queryInfo() {
        StaticCodeQueryInfo queryInfo = super.queryInfo(StaticCodeQueryInfo.class);
        // The superclass attaches a plain SelectCode copy without data, so the original is
        // attached too.
        queryInfo.setStaticSelectCode(this);
        return queryInfo;
    }

    @Override
    public String getQueryType() {
        return QUERY_NAME;
    }
}
