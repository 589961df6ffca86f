/*
 * Limits a query to rows whose key column appears as an active apply code of a given type for the
 * current user's office. The constructor builds the EXISTS condition once and registers
 * getOfficeCode to supply the value for its single ? placeholder. getFieldStringValue drops the
 * condition when the user has no office code. applyCode attaches a new instance to a SelectCode.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.cq.selectcode.SelectCode;
import io.github.belrotra.smart.data.utils.DataUtils;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.model.UserBaseModel;

import java.util.ArrayList;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 申请代码对应的查询条件
 * 
 */
public class ApplyCodeQueryField extends SqlCondQeuryField{
	/*
	 * exists(select 1 from bas_apply_code bac 
	 *  where bac.apply_code_type=[applyCodeType] 
	 *  and bac.basic_code=[keyFieldName] 
	 *  and bac.status='Active' 
	 *  and bac.office_code=?)
	 */
	public static final String SQL_COND_FMT = "exists(select 1 from bas_apply_code bac where bac.apply_code_type='%s' and bac.basic_code=%s and bac.status='Active' and bac.office_code=?)";
	private String applyCodeType;
	public ApplyCodeQueryField(String keyFieldName,String applyCodeType){
		Assert.hasText(keyFieldName, "keyColumnName can't be null!");
		Assert.hasText(applyCodeType, "applyCodeType can't be null");
		this.applyCodeType = applyCodeType;
		// Example: if toColumnName returns order_no and applyCodeType is ORDER, the condition
		// becomes exists(select 1 from bas_apply_code bac where bac.apply_code_type='ORDER' and
		// bac.basic_code=order_no and bac.status='Active' and bac.office_code=?).
		String columnName = DataUtils.toColumnName(keyFieldName);
		String sqlCond = String.format(SQL_COND_FMT, applyCodeType,columnName);
		this.setFieldStringValue(sqlCond);
		// This is a method reference, so the office code is read from the current user each time
		// the supplier is called, not fixed when the field is constructed.
		this.setParamSupplier(this::getOfficeCode);
	}
	protected ApplyCodeQueryField(){}
	protected String getOfficeCode(){
		UserBaseModel user = Context.getCurrentUser();
        String officeCode = null;
        if (user != null) {
            officeCode = user.getOfficeCode();
        }
        return officeCode;
	}
	public String getApplyCodeType() {
		return applyCodeType;
	}
	@Override
	public String getFieldStringValue() {
		//如果组织CODE为空，则没有数据可比较
		String officeCode = this.getOfficeCode();
		// An empty or null office code gives null here, whatever text the constructor stored.
		return StringUtils.isEmpty(officeCode)?null:super.getFieldStringValue();
	}
	public static void applyCode(SelectCode sc,String applyCodeType){
		applyCode(sc,sc.getKeyFieldName(),applyCodeType);
	}
	public static void applyCode(SelectCode sc,String keyColumnName,String applyCodeType){
		QueryField qf = new ApplyCodeQueryField(keyColumnName,applyCodeType);
        // The list is replaced by a copy before the field is added, so any list the SelectCode
        // held before is left unchanged.
        if (sc.getQueryFields() == null) {
            sc.setQueryFields(new ArrayList<>(1));
        }else{
        	sc.setQueryFields(new ArrayList<>(sc.getQueryFields()));
        }
        sc.getQueryFields().add(qf);
	}
	public SqlCondQeuryField copy(){
		ApplyCodeQueryField that = (ApplyCodeQueryField) super.copy();
		// A copy starts from the no-argument instance that createCopyInstance returns, which has
		// no applyCodeType, so the value is set on it here.
		that.applyCodeType = this.applyCodeType;
		return that;
	}
	@Override
	protected SqlCondQeuryField createCopyInstance() {
		return new ApplyCodeQueryField();
	}
}
