/*
 * Turns lists of QueryField filters into SQL condition fragments and into values for a parameter
 * map or an example bean. getQueryFieldValue works out each field's typed value from its string
 * form. build and buildByExample then send each value either into the map or bean, when it is an
 * equality filter the target can hold, or into a ConditionBuilder as SQL. Fields named $SQL$ are
 * added as raw SQL through buildSQLCond. The remaining helpers flatten values into lists, check
 * values, rewrite JDBC "?" placeholders as named parameters, list the named parameters in SQL, and
 * resolve query types to Spring beans or classes.
 */
package io.github.belrotra.smart.cq.utils;

import io.github.belrotra.smart.context.Context;
import io.github.belrotra.smart.data.dialect.Dialect;
import io.github.belrotra.smart.data.utils.QueryUtils;
import io.github.belrotra.smart.framework.service.support.QueryField;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.utils.DateUtils;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public class CommonQueryUtils {

	/**
	 * 查询字段: 表示后面的字段值是自定义sql表达式
	 */
	public static final String SQL_COND_QUERY_FIELD = "$SQL$";

	/**
	 * 例如
	 * <p>
	 * select * from table where col = ? and col2 = ?
	 * </p>
	 * 将被转换为<br>
	 * <p>
	 * select * from table where col = :$_0 and col2 = :$_1
	 * </p>
	 * 每个命名参数都会以参数名前缀作为前缀
	 * 
	 */
	public static final String NAMED_PARAMETER_PREFIX = "$_";

	/**
	 * 复制QueryField
	 * 
	 * @param queryField
	 * @return
	 */
	public static QueryField copy(QueryField queryField) {
		// Builds a new QueryField holding the same name, string value, type, operator and value as
		// the given one.
		QueryField result = new QueryField();
		result.setFieldName(queryField.getFieldName());
		result.setFieldStringValue(queryField.getFieldStringValue());
		result.setFieldType(queryField.getFieldType());
		result.setOperator(queryField.getOperator());
		result.setFieldValue(queryField.getFieldValue());

		return result;
	}

	/**
	 * 获取指定QueryField的值
	 * 
	 * @param queryField 需要获取的QueryField
	 * @return 返回QueryField的值
	 */
	public static Object getQueryFieldValue(QueryField queryField) {
		// The string value is used only when it is non-empty; with a null or empty string the
		// stored fieldValue is returned as it is, whatever the type.
		String fieldType = queryField.getFieldType();
		String fieldStringValue = queryField.getFieldStringValue();
		Object value = queryField.getFieldValue();
		if (!StringUtils.isEmpty(fieldStringValue)) {
			// Type names match case-insensitively; a string DateUtils cannot parse surfaces as an
			// IllegalStateException wrapping the ParseException.
			if ("date".equalsIgnoreCase(fieldType)) {
				try {
					value = DateUtils.parse(fieldStringValue);
				} catch (ParseException ex) {
					throw new IllegalStateException(ex);
				}
			} else if ("boolean".equalsIgnoreCase(fieldType)) {
				// Any text other than "true" in any case, such as "yes" or "1", yields false.
				value = "true".equalsIgnoreCase(fieldStringValue);
			} else if ("string[]".equalsIgnoreCase(fieldType)) {
				// Spring's tokenizer trims each token and drops empty ones, so "a, b,,c" becomes
				// {"a", "b", "c"}.
				value = StringUtils.tokenizeToStringArray(fieldStringValue, ",");
			} else if ("session".equalsIgnoreCase(fieldType)) {
				// 取当前用户中以fieldStringValue命名的属性值, 如officeCode
				Map<String, Object> user = BeanUtils.toMap(Context.getCurrentUser());
				// Reads the named property from the current user's map, e.g. "officeCode" returns
				// that user's officeCode; with no map the value is null.
				value = user != null ? user.get(fieldStringValue) : null;
			} else {
				// Any other type, null included, keeps the raw fieldValue and ignores the string
				// value.
				value = queryField.getFieldValue();
			}
		}
		return value;
	}

	/**
	 * Flattens one level: each collection element goes through toArray again, so nested
	 * collections and comma-separated strings inside them are expanded, while array elements are
	 * added unchanged. Only called with arrays or collections.
	 */
	private static List<Object> convertArrayItem(Object val) {
		List<Object> list = new ArrayList<>();
		// 集合
		if (val instanceof Collection) {
			Collection<?> colls = (Collection) val;
			for (Object item : colls) {
				list.addAll(toArray(item));
			}
		}
		// 数组
		else if (val.getClass().isArray()) {
			final int len = Array.getLength(val);
			for (int i = 0; i < len; i++) {
				list.add(Array.get(val, i));
			}
		}
		return list;
	}

	/**
	 * 转换为java.util.List集合
	 * 
	 * @param val
	 * @return
	 */
	public static List<Object> toArray(Object val) {
		// Null gives an immutable empty list, so callers must not add to the result. Traces:
		// ["a,b", 3] gives [a, b, 3]; "x,y" gives [x, y]; 5 gives [5].
		if (val == null) {
			return Collections.emptyList();
		}
		if (val.getClass().isArray() || val instanceof Collection) {
			return convertArrayItem(val);
		} else if (val instanceof String) {
			// The list returned here is fixed-size, backed by the token array.
			List<?> list = Arrays.asList(StringUtils.tokenizeToStringArray(val.toString(), ","));
			return (List<Object>) list;
		} else {
			return Arrays.asList(val);
		}
	}

	/**
	 * 将JDBC模式下的"?"参数转换为命名参数,例如 select * from tb_users where field = ? AND field2 = ?
	 * <p>
	 * 例如
	 * <p>
	 * select * from table where col = ? and col2 = ?
	 * </p>
	 * 将被转换为<br>
	 * <p>
	 * select * from table where col = :$_0 and col2 = :$_1
	 * </p>
	 * 每个命名参数都会以参数名前缀作为前缀
	 * 
	 * @param query 查询的SQL语句
	 * @param parameter 查询的参数
	 * @param outParameter 转换为命名参数后的参数集合{有序的}
	 * @return
	 */
	public static String convertToNamedQueryFromParameter(String query, Object[] parameter,
			Map<String, Object> outParameter) {
		// A null parameter array is treated as empty, so every placeholder then maps to null.
		if (parameter == null) {
			parameter = new Object[0];
		}
		// 开始转换
		StringBuilder sb = new StringBuilder(query);
		int count = 0;
		// Scans the buffer as it grows; after a replacement the index lands on the inserted text,
		// which holds no '?', so scanning passes over it. Example: "a = ? and b = ?" with {1}
		// becomes "a = :$_0 and b = :$_1", and outParameter gets $_0=1 and $_1=null.
		for (int idx = 0; idx < sb.length(); idx++) {
			if (sb.charAt(idx) == '?') {
				sb.deleteCharAt(idx).insert(idx, ":" + NAMED_PARAMETER_PREFIX + count);
				// Keys leave out the colon; placeholders beyond the array length get null values.
				outParameter.put(NAMED_PARAMETER_PREFIX + count, count < parameter.length
						? parameter[count] : null);
				count++;
			}
		}

		return sb.toString();
	}

	/**
	 * 读取SQL中的命名参数("有序")
	 * 
	 * @param sql SQL语句
	 * @return 返回sql语句中的命名参数
	 */
	public static Set<String> getSqlNamedParameters(String sql) {
		// Null or blank SQL gives an immutable empty set.
		if (sql == null || (sql = sql.trim()).length() == 0) {
			return Collections.emptySet();
		}
		// LinkedHashSet keeps names in order of first appearance and drops repeats, so ":id or
		// :id" yields only {id}.
		Set<String> result = new LinkedHashSet<>();
		StringReader reader = new StringReader(sql);
		try {
			int c, c1;
			while ((c = reader.read()) != -1) {
				// After a colon, characters are collected until one that QueryUtils.isSQLSeparator
				// accepts, or the end of input.
				if (c == ':') {
					StringBuilder buff = new StringBuilder();
					while ((c1 = reader.read()) != -1 && !QueryUtils.isSQLSeparator(c1)) {
						buff.append((char) c1);
						// Peeks one character with mark/reset: if that character ends the name,
						// the name so far is recorded, and reset rewinds so the loop condition
						// reads it again. Example: "id = :id and x = :x" yields {id, x}.
						reader.mark(1);
						c1 = reader.read();
						if (QueryUtils.isSQLSeparator(c1) || c1 == -1) {
							result.add(buff.toString());
						}
						reader.reset();
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * 通过字符串检查spring管理的bean是否存在 <br/>
	 * 通过qureyType按配置的规则检查spring管理的bean是否存在
	 * 
	 * @param context
	 * @param queryType
	 * @return
	 */
	public static Object detectSpringBean(ApplicationContext context, String queryType) {
		if (queryType == null) {
			return null;
		}
		String beanName = null;
		// The text after the first colon is the bean name, so "bean:userQuery" looks up
		// "userQuery"; without a colon the whole string is the name.
		int idx = queryType.indexOf(':');
		if (idx > -1) {
			beanName = queryType.substring(idx + 1);
		} else {
			beanName = queryType;
		}
		Object result = null;
		try {
			// Any lookup failure, such as an unknown name, is swallowed, so null means no bean was
			// found.
			result = context.getBean(beanName);
		} catch (Exception ex) {
			// ignore
		}
		return result;
	}

	/**
	 * 通过qureyType按配置的规则检查该类型的类是否存在
	 * 
	 * <pre>
	 * 排除spring bean类型
	 * </pre>
	 * 
	 * @param queryType
	 * @return
	 */
	public static Class<?> detectQueryTypeClass(String queryType) {
		// A colon marks a bean reference, and a string without a dot after its first character
		// cannot be a qualified class name, so both return null without loading; "com.x.Query" is
		// tried, "query" and ".Query" are not.
		if (queryType == null || queryType.indexOf(':') > -1 || queryType.indexOf('.') < 1) {
			return null;
		}

		try {
			// Any loading failure, including a class that cannot be found, yields null.
			return Class.forName(queryType);
		} catch (Exception ex) {
			// ignore
		}

		return null;
	}

	/**
	 * 将给出的对象转换为String, 如果obj为null,返回空字符串
	 * 
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj) {
		return toString(obj, "");
	}

	/**
	 * 将给出的对象转换为String, 如果obj为null,返回defVal字符串
	 * 
	 * @param obj
	 * @return
	 */
	public static String toString(Object obj, String defVal) {
		// Unlike String.valueOf, null yields the given default instead of "null".
		if (obj == null) {
			return defVal;
		}
		return obj.toString();
	}

	/**
	 * 重复生成字符串
	 * 
	 * <pre>
	 * System.out.println("" + repeat("?", ',', 5));
	 * // ?,?,?,?,?
	 * System.out.println("" + repeat("??", '&', 5));
	 * // ??&??&??&??&??
	 * System.out.println("" + repeat("-", '.', 5));
	 * // -.-.-.-.-
	 * </pre>
	 * 
	 * @param str 用于填充的内容
	 * @param separator 分隔符
	 * @param repeat 重复次数
	 * @return
	 */
	public static String repeat(String str, char separator, int repeat) {
		// An empty string or a count of zero or less gives "".
		if (StringUtils.isEmpty(str) || repeat <= 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < repeat; i++) {
			// Adds a separator after every copy and then removes the last one: repeat("?", ',', 3)
			// builds "?,?,?," and returns "?,?,?".
			builder.append(str).append(separator);
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * 检查参数是不是有效的参数,例如null,零长度字符串都是无效的参数
	 * 
	 * @param value 需要检查的值
	 * @return 如果为有效值返回<b>true</b>否则返回<b>false</b>
	 */
	public static boolean isParamValid(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof String) {
			if (((String) value).trim().length() == 0) {
				return false;
			}
		}
		// Arrays and collections are judged by their first element only: an empty one, or one
		// whose first element is null, is invalid. So {null, "a"} is invalid while {"a", null}
		// passes.
		if (value.getClass().isArray()) {
			if (Array.getLength(value) == 0 || Array.get(value, 0) == null) {
				return false;
			}
		}
		// 集合
		if (value instanceof Collection<?>) {
			if (((Collection<?>) value).isEmpty() || ((Collection<?>) value).iterator().next() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 尝试向对象写入属性值
	 * 
	 * @param beanWrapper spring bean操作类
	 * @param propertyName 属性名
	 * @param value 属性
	 * @param operator 操作符
	 * @return
	 */
	public static boolean tryWriteProperty(final BeanWrapper beanWrapper, final String propertyName,
			final Object value, String operator) {
		// 只对判断等于的操作符
		if (!"=".equals(operator) && !"eq".equals(operator)) {
			return false;
		}
		// Only "=" and "eq", matched case-sensitively, are written. Any other operator, or a
		// property that is unknown, read-only or fails value conversion, returns false so the
		// caller adds a SQL condition instead.
		try {
			PropertyDescriptor pd = beanWrapper.getPropertyDescriptor(propertyName);
			if (pd.getWriteMethod() == null) {
				return false;
			}
			beanWrapper.setPropertyValue(propertyName, value);

			return true;
		} catch (Exception ex) {
			// ignore
		}

		return false;
	}

	/**
	 * 向ConditionBuilder参数填充SQL自定义条件.
	 * <p>
	 * 在{@link QueryField}中fieldValue属性为数组或集合时,会自动使用
	 * {@link ConditionBuilder#sql(String, String, Collection)}或
	 * {@link ConditionBuilder#sql(String, String, Object...)} 对应填充参数.
	 * </p>
	 * 
	 * @param builder
	 * @param queryField
	 */
	private static void buildSQLCond(final ConditionBuilder builder, QueryField queryField) {
		// fieldStringValue holds the SQL text and fieldValue its parameters; empty SQL, or a value
		// equal to the SQL text, adds nothing.
		String sqlCond = queryField.getFieldStringValue();
		Object parameter = queryField.getFieldValue();
		if (StringUtils.isEmpty(sqlCond) || sqlCond.equals(parameter)) {
			return;
		}

		// SQL 参数
		if (parameter != null) {
			// 使用集合作为参数
			if (parameter instanceof Collection) {
				builder.sql(sqlCond, ConditionBuilder.AND, (Collection<?>) parameter);
			}
			// 使用数组作为参数
			else if (parameter.getClass().isArray()) {
				Object[] array;
				// Plain Object[] arrays pass straight through. Any other array, primitive like
				// int[] or typed like String[], is copied element by element into an Object[], so
				// each element binds separately instead of the whole array binding as one
				// parameter.
				if (Object.class.equals(parameter.getClass().getComponentType())) {
					array = (Object[]) parameter;
				} else {
					final int len = Array.getLength(parameter);
					array = new Object[len];
					for (int i = 0; i < len; i++) {
						array[i] = Array.get(parameter, i);
					}
				}
				builder.sql(sqlCond, ConditionBuilder.AND, array);
			}
			// 使用单一参数
			else {
				// A single value binds to one placeholder.
				builder.sql(sqlCond, ConditionBuilder.AND, parameter);
			}
		}

		else {
			// Without a value the SQL is added with no parameters.
			builder.sql(sqlCond, ConditionBuilder.AND);
		}
	}

	/**
	 * 将queryFields转换为Hibernate HQL或Mybatis参数条件句语
	 * 
	 * <pre>
	 * {@code
	 * List<QueryField> queryFields = new LinkedList<QueryField>();
	 * QueryField queryField = new QueryField();
	 * queryField.setFieldName("personName");
	 * queryField.setOperator("eq");
	 * queryField.setFieldValue("张三");
	 * queryFields.add(queryField);
	 * 
	 * QueryField queryField2 = new QueryField();
	 * queryField2.setFieldName("name");
	 * queryField2.setOperator("in");
	 * queryField2.setFieldValue(Arrays.asList("王五", "赵四", "李四"));
	 * queryFields.add(queryField2);
	 * 
	 * ConditionBuilder builder = CommonQueryUtils.build(dialect, null, null, queryFields);
	 * System.out.println(builder.sql() + " 参数: " + Arrays.asList(builder.getParameter()));
	 * </pre>
	 * 
	 * @param dialect 
	 * @param conditionClass 参数类
	 * @param outQueryParam 需要使用BeanUtils.populate(?)的参数类
	 * @param queryFields 查询字段
	 * @return
	 */
	public static ConditionBuilder build(final Dialect dialect, Class<?> conditionClass,
			final Map<String, Object> outQueryParam, final List<QueryField> queryFields) throws Exception {
		// Empty input returns the shared EMPTY_BUILDER, which has no dialect; appending to it
		// would change it for every later caller.
		if (queryFields == null || queryFields.isEmpty()) {
			return ConditionBuilder.EMPTY_BUILDER;
		}
		// Property types of conditionClass decide which equality filters go to outQueryParam; with
		// no class the map is empty.
		Map<String, Class<?>> propMap = conditionClass != null ? BeanUtils
				.getBeanPropertyTypeMap(conditionClass) : Collections.emptyMap();
		ConditionBuilder builder = new ConditionBuilder(dialect);
		for (final QueryField queryField : queryFields) {
			String parameterName = queryField.getFieldName();
			// Fields named $SQL$ carry raw SQL and skip value resolution.
			if (SQL_COND_QUERY_FIELD.equals(parameterName)) {
				buildSQLCond(builder, queryField);
				continue;
			}
			/*
			 * 从QueryField中取出值放入params中
			 */
			Object parameterValue = getQueryFieldValue(queryField);
			String operator = queryField.getOperator();
			buildWithParameter(builder, propMap, outQueryParam, parameterName, parameterValue, operator);
		}

		return builder;
	}

	private static boolean isEqualsOperator(String operator) {
		// Case-sensitive, unlike ConditionBuilder.operation, so "EQ" is not treated as equality
		// here.
		return "=".equals(operator) || "eq".equals(operator);
	}

	private static void buildWithParameter(ConditionBuilder builder, Map<String, Class<?>> propMap,
			Map<String, Object> outQueryParam, String parameterName, Object parameterValue, String operator) {
		// An invalid name or value (null, a blank string, or an empty or null-first array or
		// collection) drops the filter silently; an invalid operator defaults to "=".
		if (!isParamValid(parameterName) || !isParamValid(parameterValue)) {
			return;
		}
		if (!isParamValid(operator)) {
			operator = "=";
		}

		// outQueryParam如果存在则填充
		if (outQueryParam != null && isEqualsOperator(operator)) {
			Class<?> clazz = propMap.get(parameterName);
			// 参数类中存在该属性时,转换为属性类型后放入outQueryParam中
			if (clazz != null) {
				parameterValue = BeanUtils.convert(parameterValue, clazz);
				outQueryParam.put(parameterName, parameterValue);
				return;
			}
			// 覆盖参数: outQueryParam存在此参数,而参数类不存在时
			else if (outQueryParam.containsKey(parameterName)) {
				outQueryParam.put(parameterName, parameterValue);
				return;
			}
		}
		// Every other filter, including any non-equality operator, becomes SQL; a comma-separated
		// name such as "name,title" is ORed across those columns.
		builder.operationCommaFields(parameterName, operator, ConditionBuilder.AND, parameterValue);
	}

	/**
	 * 将queryFields转换为Hibernate HQL或Mybatis参数条件句语
	 * 
	 * <pre>
	 * {@code
	 * List<QueryField> queryFields = new LinkedList<QueryField>();
	 * QueryField queryField = new QueryField();
	 * queryField.setFieldName("personName");
	 * queryField.setOperator("eq");
	 * queryField.setFieldValue("张三");
	 * queryFields.add(queryField);
	 * 
	 * QueryField queryField2 = new QueryField();
	 * queryField2.setFieldName("name");
	 * queryField2.setOperator("in");
	 * queryField2.setFieldValue(Arrays.asList("王五", "赵四", "李四"));
	 * queryFields.add(queryField2);
	 * 
	 * ConditionBuilder builder = CommonQueryUtils.buildByExample(dialect, example, queryFields);
	 * System.out.println(builder.sql() + " 参数: " + Arrays.asList(builder.getParameter()));
	 * </pre>
	 * 
	 * @param dialect 
	 * @param example 样例对象
	 * @param queryFields 查询字段
	 * @return
	 */
	public static ConditionBuilder buildByExample(Dialect dialect, Object example, final List<QueryField> queryFields) {
		if (queryFields == null || queryFields.isEmpty()) {
			return ConditionBuilder.EMPTY_BUILDER;
		}
		// Equality filters whose property is writable on the example are written into it; all
		// other filters become SQL conditions.
		final BeanWrapper beanWrapper = new BeanWrapperImpl(example);
		ConditionBuilder builder = new ConditionBuilder(dialect);
		for (final QueryField queryField : queryFields) {
			String parameterName = queryField.getFieldName();
			if (SQL_COND_QUERY_FIELD.equals(parameterName)) {
				buildSQLCond(builder, queryField);
				continue;
			}
			/*
			 * 从QueryField中取出值放入setPropertyValue中
			 */
			Object parameterValue = getQueryFieldValue(queryField);
			buildWithParameter(builder, beanWrapper, parameterName, parameterValue, queryField.getOperator());
		}

		return builder;
	}

	private static void buildWithParameter(ConditionBuilder builder, final BeanWrapper beanWrapper, String parameterName,
			Object parameterValue, String operator) {
		if (!isParamValid(parameterName) || !isParamValid(parameterValue)) {
			return;
		}
		if (!isParamValid(operator)) {
			operator = "=";
		}
		// tryWriteProperty returns false for non-equality operators and for unwritable or
		// unconvertible properties, which sends the filter to the builder.
		if (!tryWriteProperty(beanWrapper, parameterName, parameterValue, operator)) {
			builder.operationCommaFields(parameterName, operator, ConditionBuilder.AND, parameterValue);
		}
	}

	/**
	 * 将QueryField的fieldValue填充对应的实体
	 * 
	 * @param queryFields
	 * @param beanClass
	 * @return
	 */
	public static <T> T convertQueryFieldToBean(final List<QueryField> queryFields, Class<T> beanClass) {
		// The class must be one Spring can instantiate, normally through a no-argument
		// constructor.
		T instance = org.springframework.beans.BeanUtils.instantiateClass(beanClass);
		final BeanWrapper beanWrapper = new BeanWrapperImpl(instance);
		for (QueryField queryField : queryFields) {
			// Uses the raw fieldValue rather than getQueryFieldValue, so fieldStringValue,
			// fieldType and the operator play no part; null values are skipped.
			Object val = queryField.getFieldValue();
			if (val == null) {
				continue;
			}
			try {
				// An unknown property raises a BeansException that is swallowed, leaving it unset;
				// read-only properties are skipped.
				PropertyDescriptor pd = beanWrapper.getPropertyDescriptor(queryField.getFieldName());
				if (pd.getWriteMethod() != null) {
					beanWrapper.setPropertyValue(pd.getName(), BeanUtils.convert(val, pd.getPropertyType()));
				}
			} catch (BeansException ex) {
				// ignore
			}
		}

		return instance;
	}
}
