/*
 * Creates select codes on demand for code types found in the database. A new type is confirmed by
 * the check query, then given a copy of a prototype definition with its code type set and its
 * $codeType condition values replaced, and cached. As a dictionary updater it checks the
 * prototype's options and, on change, loads every type's rows in one query and groups them by code
 * type.
 */
package io.github.belrotra.smart.cq.selectcode.provider;

import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.cq.selectcode.updater.AbstractSelectCodeUpdater;
import io.github.belrotra.smart.cq.selectcode.updater.DictCheckUpdateResultData;
import io.github.belrotra.smart.cq.selectcode.updater.DictSelectCodeUpdater;
import io.github.belrotra.smart.cq.selectcode.updater.SelectCodeUpdateOptions;
import io.github.belrotra.smart.cq.utils.CommonQueryUtils;
import io.github.belrotra.smart.data.dao.NativeSqlDao;
import io.github.belrotra.smart.data.query.QueryDefinition;
import io.github.belrotra.smart.data.query.QueryLoader;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.utils.BeanUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class DatabaseSelectCodeProvider extends AbstractSelectCodeUpdater implements  SelectCodeProvider, DictSelectCodeUpdater,InitializingBean,Ordered{

    private int order = 50;
    /**
     * Bean used as the prototype when prototypeCode is not set.
     */
    private String codeDataBeanName;
    /**
     * Only confirmed types are cached, so a rejected type is checked again on each request.
     */
    private Map<String, SelectCode> selectCodes = new ConcurrentHashMap<>();
    /**
     * SQL text, or the name of a loaded query ending in Query that afterPropertiesSet resolves to
     * SQL.
     */
    private String codeTypeCheckQuery;
	private NativeSqlDao sqlDao;
	private SelectCode prototypeCode;
	private QueryLoader queryLoader;

    public String getCodeDataBeanName() {
        return codeDataBeanName;
    }

    public void setCodeDataBeanName(String codeDataBeanName) {
        this.codeDataBeanName = codeDataBeanName;
    }

    @Override
    public SelectCode getSelectCode(String codeType) {
        SelectCode selectCode = selectCodes.get(codeType);
        if(selectCode==null) {
            selectCode = createSelectCode(codeType);
            if (selectCode != null) {
                selectCodes.put(codeType, selectCode);
            }
        }
        return selectCode;
    }

    private SelectCode createSelectCode(String codeType){
		SelectCode definition= null;
		// Cached or confirmed types get a definition; any other type yields null.
		if(selectCodes.containsKey(codeType) || checkCodeType(codeType)) {
			// A fresh copy is needed because the code type and placeholder values are written into
			// it.
			definition = getPrototypeCode();
			Assert.notNull(definition, "prototype code not be defined!");
			definition.setCodeType(codeType);
			List<QueryField> queryFields = definition.getQueryFields();
			if(queryFields!=null){
				for (QueryField queryField : queryFields) {
					// Only values exactly equal to $codeType are replaced; e.g. for type gender, a
					// condition type = $codeType becomes type = gender.
					if("$codeType".equals(queryField.getFieldValue())){
						queryField.setFieldValue(codeType);
					}
				}
			}
		}
		return definition;
    }

	/**
	 * The configured prototype, else the bean named by codeDataBeanName, is deep-copied, so each
	 * code type gets its own definition.
	 */
	private SelectCode getPrototypeCode() {
		SelectCode definition = null;
		if (prototypeCode != null) {
			definition = prototypeCode.copy();
		} else if (applicationContext!=null) {
			// getBean fails if no SelectCode bean has that name.
			definition = applicationContext.getBean(codeDataBeanName, SelectCode.class).copy();
		}
		return definition;
	}

	private boolean checkCodeType(String codeType){
		// A check query loaded from a named query takes :name parameters, each bound to the code type.
		Set<String> names = CommonQueryUtils.getSqlNamedParameters(codeTypeCheckQuery);
		// SQL without named parameters takes the code type as its one positional argument.
		Object obj = names.isEmpty() ? sqlDao.queryScalar(codeTypeCheckQuery, codeType)
				: sqlDao.queryScalar(codeTypeCheckQuery, names.stream().collect(Collectors.toMap(n -> n, n -> (Object) codeType)));
    	// A count of 0 means not found and any positive number means found; any other non-null
    	// result counts as found.
    	if(obj instanceof Number){
    		return ((Number) obj).intValue()>0;
		}
		return obj!=null;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A value ending in Query that the loader knows is replaced once by its SQL text; other
		// values are kept as given.
		if(codeTypeCheckQuery!=null && codeTypeCheckQuery.length()>0 && queryLoader!=null){
			if(codeTypeCheckQuery.endsWith("Query")){
				if(queryLoader.exists(codeTypeCheckQuery)){
					QueryDefinition qd = queryLoader.getRawQuery(codeTypeCheckQuery);
					codeTypeCheckQuery = qd.getQuery();
				}
			}
		}
	}

	public void setCodeTypeCheckQuery(String codeTypeCheckQuery) {
		this.codeTypeCheckQuery = codeTypeCheckQuery;
	}

	@Autowired
	@Qualifier("cloudsmart-data.nativeSqlDao")
	public void setSqlDao(NativeSqlDao sqlDao) {
		this.sqlDao = sqlDao;
	}

	@Autowired
	@Qualifier("cloudsmart-data.queryLoader")
	public void setQueryLoader(QueryLoader queryLoader) {
		this.queryLoader = queryLoader;
	}

	@Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

	public void setPrototypeCode(SelectCode prototypeCode) {
		this.prototypeCode = prototypeCode;
	}

	/**
	 * One result covers all code types: settings come from the prototype, and changed rows of
	 * every type arrive grouped by type.
	 */
	@Override
	public DictCheckUpdateResultData checkForUpdate(Date lastUpdate) {
		DictCheckUpdateResultData result = new DictCheckUpdateResultData();
		result.setUpdater(beanName);
		result.setLastUpdate(new Date());
		SelectCode sc = getPrototypeCode();
		// Without a prototype only the updater name and time are returned.
		if(sc==null){
			return result;
		}
		result.setKeyFieldName(sc.getKeyFieldName());
		result.setLabelFieldName(sc.getLabelFieldName());
		result.setOrderBy(sc.getOrderBy());
		result.setColumns(sc.getColumns());
		SelectCodeUpdateOptions opts = sc.getUpdateOptions();
		// Without a check-update query no rows are ever returned, only the shared settings.
		if (opts == null || StringUtils.isEmpty(opts.getCheckUpdateQueryType())) {
			return result;
		}
		result.setOnQueryExpression(opts.getOnQueryExpression());
		result.setOnUpdateRemoveExpression(opts.getOnUpdateRemoveExpression());
		result.setUpdateMode(opts.getUpdateMode());
		if(checkHashUpdated(opts, lastUpdate)) {
			List<?>  codeDatas = query(opts.getAllDataQueryType(), lastUpdate, opts.getUpdaterQueryFields(),null, opts.getUpdateMode(), true, opts.getNeedLastUpdate());
			if(codeDatas!=null){
				Map<String, List<?>> codeDataMap=new HashMap<>(5);
				// Names the row property holding the code type; it is removed from each row so it
				// is not sent as data.
				String codeTypeField = opts.getCodeTypeFieldName();
				for(Object item:codeDatas){
					Map<String, Object> map = toMap(item);
					String codeType = BeanUtils.convert(map.remove(codeTypeField),String.class);
					// Rows without a type are dropped.
					if(StringUtils.isEmpty(codeType)){
						continue;
					}
					// Rows keep query order within each type; e.g. rows (gender,M), (gender,F),
					// (color,R) give gender [M, F] and color [R].
					List<Object> list = (List<Object>) codeDataMap.get(codeType);
					if(list==null){
						list = new ArrayList<>(3);
						codeDataMap.put(codeType,list);
					}
					list.add(map);
				}
				result.setSelectCodeDatas(codeDataMap);
			}
		}
		return result;
	}

	private Map<String, Object> toMap(Object item){
		Map<String, Object> map = BeanUtils.toMap(item);
		// A cglib BeanMap is backed by the bean, so it is copied into a HashMap before
		// checkForUpdate removes the code type entry.
		if(map instanceof BeanMap){
			map = new HashMap<>(map);
		}
		return map;
	}



}
