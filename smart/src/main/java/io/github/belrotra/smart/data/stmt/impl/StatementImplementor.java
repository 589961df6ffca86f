/*
 * Default mutable Statement. The SQL and type are fixed at construction. Positional parameters are
 * collected in a list and named parameters in a map, and both are handed out live to the parser.
 * setParameter(Object) spreads a value into these collections according to its shape. Each
 * incoming value is wrapped as a Parameter unless it already is one.
 */
package io.github.belrotra.smart.data.stmt.impl;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.Statement;
import io.github.belrotra.smart.data.stmt.StatementType;
import io.github.belrotra.smart.data.utils.TypeUtils;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.util.Assert;

public class StatementImplementor implements Statement{

	private List<Parameter> indexedParams = new ArrayList<>(); 
	
	private Map<String, Parameter> namedParams = new HashMap<>();
	
	private List<Consumer<PreparedStatement>> consumers = new ArrayList<>();
	
	private String sql;
	
	private StatementType statementType;
	
	private String countQuery;
	
	public StatementImplementor(String sql, StatementType statementType ) {
		
		// The SQL must contain a non-whitespace character and the type must be set; Spring's
		// Assert throws IllegalArgumentException otherwise.
		Assert.hasText(sql, "statement sql can't be null");
		Assert.notNull(statementType, "statement Type can't be null");
		
		this.sql = sql;
		this.statementType = statementType;
	}
	
	/**
	 * Each map entry becomes a named parameter. An existing name is overwritten, so later beans
	 * win on shared property names.
	 */
	private void setParameter( Map<String, Object> param ) {
		for(Map.Entry<String, Object> entry : param.entrySet() ) {
			namedParams.put(entry.getKey(), toParameter(entry.getValue()));
		}
	}
	
	private Parameter toParameter( Object value ) {
		return toParameter(value, 0);
	}
	
	/**
	 * A value that is already a Parameter is kept as is, and the type argument is ignored. A type
	 * of 0 means none was given, so the type is derived from the value. Since java.sql.Types.NULL
	 * is 0, passing it explicitly has the same effect.
	 */
	private Parameter toParameter( Object value, int sqlType ) {
		
		if( value instanceof Parameter )
			return (Parameter)value;
		
		if( sqlType == 0 ) {
			return Parameter.New.param(value);
		} else {
			return Parameter.New.param(value, sqlType);
		}
		
	}
	
	@Override
	public void setParameter(Object bean) {
		
		// Null, simple values and a byte array (one binary value) become one positional parameter.
		if( bean == null || bean instanceof byte[] || BeanUtils.isSimpleValueType(bean.getClass()) ) {
			indexedParams.add( toParameter(bean) );
		}else {
			
			// An empty array binds one null positional parameter. Whether the elements are beans
			// is decided from the first element alone. For a bean array, only that first element's
			// properties are read into named parameters; otherwise each element becomes a
			// positional parameter in order.
			if( bean.getClass().isArray() ) {
				
				int len = Array.getLength(bean);
				
				if( len == 0 ) {
					indexedParams.add( toParameter(null) );
				}else {
					
					if( TypeUtils.isBean(Array.get(bean, 0)) ) {
						setParameter(BeanUtils.toMap(Array.get(bean, 0)));
					}else {
						for( int i = 0 ; i < len ; i ++ ) 
							indexedParams.add( toParameter(Array.get(bean, i)) );						
					}
				}
				
			}else if( bean instanceof Collection ) {
				
				Collection<?> colls = (Collection<?>)bean;
				
				// An empty collection binds one null positional parameter. Otherwise each element
				// is checked on its own: beans add named parameters and other elements are
				// appended positionally, so a mixed collection fills both.
				if( colls.isEmpty() ) {
					indexedParams.add( toParameter(null) );
				} else {				
					
					for( Object obj : colls ) {
						if( TypeUtils.isBean(obj) ) {
							setParameter(BeanUtils.toMap(obj));
						} else {
							indexedParams.add( toParameter(obj) );
						}
					}
				}
			} else if( bean instanceof Parameter ) {
				indexedParams.add( (Parameter)bean);
			}else if( TypeUtils.isBean(bean) ){				
				setParameter(BeanUtils.toMap(bean));	
			}
			
		}
		
	}

	

	@Override
	public void setParameter(String name, Object value) {
		namedParams.put(name, toParameter(value));	
	}

	@Override
	public void setParameter(String name, Object value, int sqlType) {
		namedParams.put(name, toParameter(value, sqlType));
	}

	@Override
	public void setParameter(int idx, Object value) {
		// List.set replaces an existing slot, so idx must already have been filled by an earlier
		// setParameter call; otherwise an IndexOutOfBoundsException is thrown.
		indexedParams.set(idx, toParameter(value));
	}

	@Override
	public void setParameter(int idx, Object value, int sqlType) {
		indexedParams.set(idx, toParameter(value, sqlType));		
	}

	@Override
	public List<Parameter> getIndexedParameters() {
		// The live list is returned, so changes made by a caller are seen by the parser.
		return indexedParams;
	}

	@Override
	public Map<String, Parameter> getNamedParameters() {
		return namedParams;
	}

	@Override
	public String getSQL() {
		return sql;
	}

	@Override
	public StatementType getStatementType() {
		return statementType;
	}

	@Override
	public void addPreparedStatementConsumer(Consumer<PreparedStatement> consumer) {
		consumers.add(consumer);		
	}

	@Override
	public List<Consumer<PreparedStatement>> getPreparedStatementConsumers() {
		return consumers;
	}

	@Override
	public String getCountQuery() {
		return countQuery;
	}

	@Override
	public void setCountQuery(String countQuery) {
		this.countQuery = countQuery;
	}
	
}
