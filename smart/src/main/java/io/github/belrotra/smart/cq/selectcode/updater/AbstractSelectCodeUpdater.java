/*
 * Base for select code updaters that read their data through CommonQueryManager. Spring supplies
 * the application context and the bean name, and the bean name also serves as the updater name.
 * The query manager is looked up lazily from the context on first use. query turns a query type
 * and a field list into a QueryInfo, filling $lastUpdate placeholders with the last update time.
 * checkHashUpdated runs the check query from SelectCodeUpdateOptions and reads its first row as a
 * yes or no.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import io.github.belrotra.smart.cq.QueryResultData;
import io.github.belrotra.smart.cq.service.CommonQueryManager;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.framework.service.support.QueryInfo;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 抽象SelectCodeUpdater
 */
public abstract class AbstractSelectCodeUpdater implements ApplicationContextAware, SelectCodeUpdater,
        BeanNameAware {

    /**
     * Volatile, so the double-checked lookup publishes the fully assigned reference to other
     * threads.
     */
    private volatile CommonQueryManager commonQueryManager;

    protected ApplicationContext applicationContext;

    protected String beanName;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Requires setApplicationContext to have run first. The lock is the class object, shared by
     * every updater instance, and it is only taken until the first lookup succeeds.
     */
    protected CommonQueryManager getCommonQueryManager() {
        if (commonQueryManager == null) {
            synchronized (AbstractSelectCodeUpdater.class) {
                if (commonQueryManager == null) {
                    commonQueryManager = applicationContext.getBean(CommonQueryManager.class);
                }
            }
        }
        return commonQueryManager;
    }

    /**
     * 检查是否有更新：首条结果为正数（或只含一个正数值的对象），或为其他非空对象时视为有更新
     */
    protected boolean checkHashUpdated(SelectCodeUpdateOptions opts, Date lastUpdate) {
        List<?> list = query(opts.getCheckUpdateQueryType(), lastUpdate, opts.getUpdaterQueryFields(),
                null, opts.getUpdateMode(), false, opts.getNeedLastUpdate());
        if (!CollectionUtils.isEmpty(list)) {
            Object obj = list.get(0);
            // A count-style result: 3 gives true and 0 gives false.
            if (obj instanceof Number) {
                return ((Number) obj).intValue() > 0;
            } else {
                Map<String, Object> map = BeanUtils.toMap(obj);
                // A one-property row such as v=1 from the apply-code check query gives true; v=0,
                // or a non-numeric value, gives false.
                if (map.size() == 1) {
                    Object val = map.values().iterator().next();
                    return val instanceof Number ? ((Number) val).intValue() > 0 : false;
                }
                return obj != null;
            }
        }
        return false;
    }

    protected List<?> query(
        String queryType,
        Date lastUpdate,
        List<QueryField> queryFields,
        String orderBy,
        String updateModel,
        boolean allDataQuery,
        boolean needLastUpdate) {
        List<QueryField> qfs = new ArrayList<>((lastUpdate!=null?1:0) + (queryFields!=null?queryFields.size():0));
        Date date = lastUpdate;
        // When needLastUpdate is set and lastUpdate is null, a fixed constant date is used so the
        // lastUpdate condition still receives a Date.
        if (needLastUpdate && date == null) {
            date = new Date(-62135798400000L);
        }
        boolean haslastUpdate = false;
        if (queryFields != null) {
            for (QueryField qf: queryFields) {
                // Placeholder fields are copied rather than changed, so the options list keeps
                // $lastUpdate for later calls. Only the name, operator and type are carried over
                // to the copy.
                if ("$lastUpdate".equals(qf.getFieldValue())) {
                    QueryField queryField = new QueryField();
                    queryField.setFieldName(qf.getFieldName());
                    queryField.setOperator(qf.getOperator());
                    queryField.setFieldType(qf.getFieldType());
                    queryField.setFieldValue(date);
                    qfs.add(queryField);
                    haslastUpdate = true;
                } else {
                    qfs.add(qf);
                }
            }
        }
        if (needLastUpdate) {
            // This is false only when updateModel is full and allDataQuery is true, so a full
            // all-data query gets no automatic lastUpdate field.
            boolean canHasUpdate = !"full".equals(updateModel) || !allDataQuery || !"full".equals(updateModel);
            // The added field sets only a name and a value; no operator or type is given.
            if (!haslastUpdate && canHasUpdate) {
                QueryField queryField = new QueryField();
                queryField.setFieldName("lastUpdate");
                queryField.setFieldValue(date);
                qfs.add(queryField);
            }
        }
        QueryInfo queryInfo = new QueryInfo();
        queryInfo.setOrderBy(orderBy);
        queryInfo.setQueryFields(qfs);
        queryInfo.setQueryType(queryType);
        QueryResultData data = getCommonQueryManager().query(queryInfo);
        // A null result from the manager raises IllegalArgumentException, with the query type in
        // the message.
        Assert.notNull(data, "Unkown queryType" + queryType);
        return data.getDataList();
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public String getUpdaterName() {
        return beanName;
    }
}
