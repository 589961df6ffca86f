/*
 * Indexes the Spring context's SelectCode beans by code type at startup and serves them by type.
 * As a common updater it reports which types changed since a client's last update, then returns a
 * type's settings and rows: static codes give their in-memory rows, and others run the all-data
 * query of their update options.
 */
package io.github.belrotra.smart.cq.selectcode.provider;

import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.cq.selectcode.StaticSelectCode;
import io.github.belrotra.smart.cq.selectcode.updater.AbstractSelectCodeUpdater;
import io.github.belrotra.smart.cq.selectcode.updater.CheckUpdaterInfo;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResult;
import io.github.belrotra.smart.cq.selectcode.updater.CommonCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.CommonSelectCodeUpdater;
import io.github.belrotra.smart.cq.selectcode.updater.SelectCodeUpdateOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 收集Spring容器中的SelectCode bean，按codeType提供代码及其更新数据
 */
public class BeanSelectCodeProvider extends AbstractSelectCodeUpdater implements Ordered,SelectCodeProvider,CommonSelectCodeUpdater,InitializingBean {

    private int order=100;
    /**
     * Keyed by code type; a later definition with the same type replaces an earlier one.
     */
    private final Map<String,SelectCode> selectCodes = new HashMap<>();

    @Override
    public SelectCode getSelectCode(String codeType) {
        // Unknown types yield null.
        if(selectCodes.containsKey(codeType)) {
            return selectCodes.get(codeType);
        }
        return null;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // applicationContext is inherited and must be set before Spring calls this.
        addSelectCodes(applicationContext.getBeansOfType(SelectCode.class).values());
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void addSelectCodes(Collection<SelectCode> selectCodes){
        // Null or empty collections are ignored.
        if(!CollectionUtils.isEmpty(selectCodes)){
            for(SelectCode sc:selectCodes){
                addSelectCode(sc);
            }
        }
    }

    public void addSelectCode(SelectCode selectCode) {
        selectCodes.put(selectCode.getCodeType(), selectCode);
    }

    @Override
    public CommonCheckUpdateResult checkForUpdate(List<CheckUpdaterInfo> infos) {
        // A null list counts as empty, so every type is checked with no last update.
        List<CheckUpdaterInfo> checkList = infos == null ? Collections.emptyList() : infos;
        List<String> codeTypes = new ArrayList<>(selectCodes.size());
        for(SelectCode sc:selectCodes.values()) {
            // Definitions without a code type are never reported.
            if (!StringUtils.isEmpty(sc.getCodeType())) {
                // The first info with a matching type supplies the last update; no match passes
                // null.
                Optional<CheckUpdaterInfo> lastUpdate = checkList.stream().filter(item->sc.getCodeType().equals(item.getCodeType())).findFirst();
                if(checkUpdated(sc, lastUpdate.isPresent()?lastUpdate.get().getLastUpdate():null)){
                    codeTypes.add(sc.getCodeType());
                }
            }
        }
        CommonCheckUpdateResult result = new CommonCheckUpdateResult();
        result.setUpdater(beanName);
        result.setCodeTypes(codeTypes);
        return result;
    }

    @Override
    public CommonCheckUpdateResultData getUpdatedData(CheckUpdaterInfo info) {
        // Each Assert throws IllegalArgumentException, so a null info, an empty code type or an
        // unknown type fails here.
        Assert.notNull(info, "CommonLastUpdaterInfo can't be null");
        Assert.hasLength(info.getCodeType(),"codeType can't be null");
        SelectCode sc = selectCodes.get(info.getCodeType());
        Assert.notNull(sc,"unkown codeTyp "+info.getCodeType());
        CommonCheckUpdateResultData result = new CommonCheckUpdateResultData();
        result.setUpdater(getUpdaterName());
        result.setCodeType(info.getCodeType());
        result.setColumns(sc.getColumns());
        result.setKeyFieldName(sc.getKeyFieldName());
        result.setLabelFieldName(sc.getLabelFieldName());
        result.setOrderBy(sc.getOrderBy());
        // Stamped with the server's current time.
        result.setLastUpdate(new Date());
        // Delta is the default; non-static codes with update options replace it with their own
        // mode.
        result.setUpdateMode("delta");
        if(sc instanceof StaticSelectCode){
            StaticSelectCode ssc = (StaticSelectCode)sc;
            // Static codes return all their rows, whatever the last update.
            result.setCodeDatas(ssc.getCodeData());
        }else{
            SelectCodeUpdateOptions opts = sc.getUpdateOptions();
            // Without update options a non-static code returns its settings but no rows.
            if(opts!=null){
                result.setUpdateMode(opts.getUpdateMode());
                result.setOnQueryExpression(opts.getOnQueryExpression());
                result.setOnUpdateRemoveExpression(opts.getOnUpdateRemoveExpression());
                // Runs the all-data query with the client's last update and this code's sort
                // order.
                List<?> data =query(opts.getAllDataQueryType(),info.getLastUpdate(),opts.getUpdaterQueryFields(),sc.getOrderBy(), opts.getUpdateMode(),true,opts.getNeedLastUpdate());
                result.setCodeDatas(data);
            }
        }
        return result;
    }

    /**
     * 检测是否有更新
     */
    private boolean checkUpdated(SelectCode selectCode, Date lastUpdate){
        if(selectCode instanceof StaticSelectCode){
            // A static code counts as changed when the client has no time or its time is not after
            // the context start; e.g. with a start of 1000 ms, a last update of 900 ms reports a
            // change and 1100 ms does not.
            long startupDate = applicationContext.getStartupDate();
           return lastUpdate==null || startupDate>=lastUpdate.getTime();
        }
        SelectCodeUpdateOptions opts = selectCode.getUpdateOptions();
        // Other codes are checked only through a check-update query; without one they are never
        // reported.
        if(opts!=null && !StringUtils.isEmpty(opts.getCheckUpdateQueryType())){
           return  checkHashUpdated(opts,lastUpdate);
        }
        return false;
    }

}
