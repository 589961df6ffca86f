/*
 * A query field that carries a raw SQL condition and its parameter instead of a column comparison.
 * Both parts can come from suppliers, read again on every get, or fall back to the values stored
 * in the parent QueryField. Its field name is the fixed marker "$SQL$", whatever name the parent
 * holds.
 */
package io.github.belrotra.smart.cq;

import io.github.belrotra.smart.framework.service.support.QueryField;

import java.util.function.Supplier;

public class SqlCondQeuryField extends QueryField {

	private Supplier<String> sqlCondSupplier;
	private Supplier<Object> paramSupplier;

	public SqlCondQeuryField() {
		super();
	}

	/**
	 * The copy shares this field's supplier instances and receives the stored condition string.
	 * This instance's supplier is cleared during the read and put back afterwards, so the stored
	 * string, not a supplier result, is copied.
	 */
	public SqlCondQeuryField copy(){
		SqlCondQeuryField obj = createCopyInstance();
		obj.sqlCondSupplier = this.sqlCondSupplier;
		obj.paramSupplier = this.paramSupplier;
		// 复制原始字符串值时暂时清除sqlCondSupplier
		this.sqlCondSupplier = null;
		obj.setFieldStringValue(super.getFieldStringValue());
		this.sqlCondSupplier = obj.sqlCondSupplier;
		return obj;
	}

    /**
     * Subclasses can return their own type here so that copy yields an instance of that subclass.
     */
    protected SqlCondQeuryField createCopyInstance(){
        return new SqlCondQeuryField();
    }

	/**
	 * Passes a null supplier so getFieldStringValue falls back to the fixed string stored here.
	 */
	public SqlCondQeuryField(String sqlCond, Supplier<Object> paramSupplier){
		this((Supplier<String>)null, paramSupplier);
		setFieldStringValue(sqlCond);
	}

	public SqlCondQeuryField(Supplier<String> sqlCondSupplier, Supplier<Object> paramSupplier){
		this.sqlCondSupplier = sqlCondSupplier;
		this.paramSupplier = paramSupplier;
	}

	/**
	 * A supplier, when set, wins over the stored string on every call.
	 */
	@Override
	public String getFieldStringValue() {
		if(sqlCondSupplier != null){
			return sqlCondSupplier.get();
		}
		return super.getFieldStringValue();
	}

	/**
	 * Same rule as the condition: a parameter supplier wins over the stored value.
	 */
	@Override
	public Object getFieldValue() {
		if(paramSupplier != null){
			return paramSupplier.get();
		}
		return super.getFieldValue();
	}

	@Override
	public String getFieldName() {
		return "$SQL$";
	}

	public Supplier<String> getSqlCondSupplier() {
		return sqlCondSupplier;
	}

	public void setSqlCondSupplier(Supplier<String> sqlCondSupplier) {
		this.sqlCondSupplier = sqlCondSupplier;
	}

	public Supplier<Object> getParamSupplier() {
		return paramSupplier;
	}

	public void setParamSupplier(Supplier<Object> paramSupplier) {
		this.paramSupplier = paramSupplier;
	}

	/**
	 * Returns the same object on every call, for fixed values that must still fit the supplier
	 * fields.
	 */
	public static class FixedSupplier<T> implements Supplier<T>{

		private T obj;

		public FixedSupplier(T obj) {
			this.obj = obj;
		}

		@Override
		public T get() {
			return obj;
		}
	}
}
