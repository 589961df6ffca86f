/*
 * Rewrites a statement's SQL into JDBC form, replacing each marker with ? and collecting the bound
 * parameters in placeholder order. A ? takes the next positional parameter, and :name, &name or
 * :{name} looks up a named one. Collection and array values expand into a comma-separated run of
 * placeholders. Results are kept in the instance and read through getParameters and getSqlBuilder,
 * and each parse replaces both.
 */
package io.github.belrotra.smart.data.stmt.impl;

import io.github.belrotra.smart.data.stmt.Parameter;
import io.github.belrotra.smart.data.stmt.Statement;
import io.github.belrotra.smart.data.utils.QueryUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatementParser {

	/**
	 * Before the first parse this is an immutable empty list, and the SQL buffer is null.
	 */
	private List<Parameter> parameters = Collections.<Parameter>emptyList();
	private StringBuilder sqlBuilder;

	
	public void parse(Statement statement) {

		parse(statement.getSQL(), statement.getIndexedParameters(), statement.getNamedParameters());
		
	}
	
	public void parse(String sql, List<Parameter> list, Map<String, Parameter> map ) {

			// Fresh objects are created on each call, so results returned from an earlier parse
			// are not altered.
			parameters = new ArrayList<>();
	  	
			char[] array              = sql.toCharArray();
			int len                   = array.length;
			sqlBuilder                = new StringBuilder(len);
			int i                     = 0;
			// A null parameter source is treated as empty, so each of its markers then binds a
			// null parameter.
			Iterator<Parameter> it   = ( list == null ? new ArrayList<Parameter>().iterator() : list.iterator()  );
			Map<String, Parameter> paramMap = ( map == null ? Collections.<String,Parameter>emptyMap() : map );
			// :, & and ? markers inside a literal stay text. A doubled quote toggles twice, so
			// 'it''s :x' keeps :x as text.
			boolean startQuote = false;
			
			while (i < len) {
			    char c = array[i];
			    
			    if (c == '\'') {
			        sqlBuilder.append(c);
			        startQuote = !startQuote;    
	                
			    }else if (Arrays.asList(new Character[]{ ':', '&'} ).contains(c) && !startQuote) {
	            	
	                int j = i + 1;
	                if (j < len && array[j] == ':' && c == ':') {
	                    // '::' is not a parameter, output it as is
	                    sqlBuilder.append("::");
	                    i += 2;
	                    continue;					    
	                }
	               
	                String param = null;
	              
	                // Example: "where id in (:{ids}) and name = ?" with ids [1,2] and positional
	                // ['a'] becomes "where id in (?,?) and name = ?" with parameters 1, 2 and 'a'.
	                if (j < len && c == ':' && array[j] == '{') {
	                    // :{named_param}
	                    j++;
	                    while (j < len && '}' != array[j]) {
	                        if (':' == array[j] || '{' == array[j]) {
	                            throw new IllegalArgumentException("Parameter name contains invalid character '" +
	                                    array[j]+ "' at position " + i + " in statement: " + sql);
	                        }
	                        j++;
	                    }
	                    if (j >= len) {
	                        throw new IllegalArgumentException("Non-terminated named parameter declaration " +
	                                "at position " + i + " in statement: " + sql);
	                    }
	                    // An empty :{} has no name and emits nothing, so the marker and its braces
	                    // vanish from the SQL.
	                    if (j - i > 2) {
	                        param = sql.substring(i + 2, j);
	                        addFromNamedParam(param, paramMap );
	                    }
	                    // skip the closing brace
	                    j++;
	                } else {
	                    
	                	// :named_param
	                    while (j < len && !QueryUtils.isSQLSeparator(array[j])) {
	                        j++;
	                    }
	                    
	                    // A marker followed at once by a separator or the end has no name, and the
	                    // marker character itself is dropped from the output.
	                    if (j - i > 1) {
	                        param = sql.substring(i + 1, j);
	                        addFromNamedParam(param, paramMap );
	                    }
	                }
	                
	                // This is set one before the next unread character because the loop end adds
	                // one. In the brace form, j is already past the closing brace.
	                i = j - 1;
	                
	            } else if (c == '?' && !startQuote) {

	                int j = i + 1;
	                if (j < len && array[j] == '?') { // '??' is not a placeholder, output it as is
	                    sqlBuilder.append("??");
	                    i += 2;
	                    continue;
	                }

	                // Placeholders take positional parameters strictly in order. A ? with none
	                // left binds NULL, and leftover positional parameters are ignored.
	                addFromIndexedParam(
	                    it
	                );	                
	                
	            } else {
	                sqlBuilder.append(c);
	            }
			    
			    i++;
			    
			}		  
	}
	
	private void addFromNamedParam(String name, Map<String, Parameter> map) {

		Parameter param = map.get(name);
		// A name missing from the map binds a null parameter rather than failing.
		if (param == null) {
			param = Parameter.New.NULL;
		}

		if(!tryMultiValue(param)) {
			sqlBuilder.append('?');
			parameters.add(param);		
		}
	}

	private void addFromIndexedParam(
		Iterator<Parameter> it
	) {
	    Parameter param = (it.hasNext() ? it.next() : Parameter.New.NULL);
	    
		if(!tryMultiValue(param)) {			
			sqlBuilder.append('?');
			parameters.add(param);
		}
		
	}

	
	/**
	 * Collection and array values expand to one ? per element. Example: [1,2,3] gives ?,?,? and
	 * three parameters. An empty container falls back to one ? bound to the container itself, and
	 * a byte array is one binary value.
	 */
	private boolean tryMultiValue(Parameter param) {
		
		Object value = param.getValue();
		
		// A null value is emitted as a single placeholder bound to this parameter.
		if( value == null )
			return false;
		
		if( value instanceof Collection ) {
			Collection<?> coll = (Collection<?>)value;
			if( !coll.isEmpty() ) {
				Iterator<?> it = coll.iterator();
				while( it.hasNext() ) {
					addParameter(it.next());
					if( it.hasNext() ) {
						sqlBuilder.append(',');
					}
				}
				return true;
			}
		}else if( value.getClass().isArray() && !(value instanceof byte[]) ) {
			int len = Array.getLength(value);
			if( len > 0 ) {
				for( int i = 0 ; i < len ; i ++ ) {
					addParameter(Array.get(value, i));					
					if( i < len - 1 )
						sqlBuilder.append(',');
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each element is wrapped afresh with its type derived from the element, so a type set on the
	 * container parameter is not carried to the elements.
	 */
	private void addParameter( Object value ) {
		sqlBuilder.append('?');
		parameters.add(Parameter.New.param(value));
	}
	
	public List<Parameter> getParameters() {
		return parameters;
	}
	
	public StringBuilder getSqlBuilder() {
		return sqlBuilder;
	}

}
