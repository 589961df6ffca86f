/*
 * Converts between Java values and org.json values. buildJSONValue walks a value recursively into
 * a JSONObject, a JSONArray or a plain value. parseParametersJSONArray turns a JSON array into
 * method arguments through Jackson. The shared MAPPER ignores unknown JSON properties and reads
 * dates in the date-time pattern of DateUtils.
 */
package io.github.belrotra.smart.framework.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * DESCRIPTION: Java对象与org.json对象之间的转换
 */

public class JSONDataUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDateFormat(new java.text.SimpleDateFormat(DateUtils.DATE_TIME_FORMAT.toPattern()));

    /**
     * 把Java对象转为JSON值：Map和bean转为JSONObject，集合和数组转为JSONArray，null转为JSONObject.NULL
     * @param value         Java对象
     * @param dateAsMillis  true时日期转为毫秒数，否则转为 yyyy-MM-dd HH:mm:ss
     */
    public static Object buildJSONValue(Object value, boolean dateAsMillis) {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        // Dates are checked before the simple-type branch, which also accepts Date and would pass
        // it to JSONObject.wrap unformatted.
        if (value instanceof Date) {
            return dateAsMillis ? ((Date) value).getTime() : DateUtils.formatDateTime((Date) value);
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a null key becomes "null".
                json.put(String.valueOf(entry.getKey()), buildJSONValue(entry.getValue(), dateAsMillis));
            }
            return json;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            // Primitive arrays such as int[] cannot be cast to Object[], which is why
            // toObjectArray copies them element by element.
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : toObjectArray(value);
            for (Object item : items) {
                json.put(buildJSONValue(item, dateAsMillis));
            }
            return json;
        }
        if (BeanUtils.isSimpleValueType(value.getClass())) {
            // Enums are written by name, so a constant ACTIVE gives "ACTIVE"; strings, numbers and
            // other simple values go through JSONObject.wrap.
            return value instanceof Enum ? ((Enum<?>) value).name() : JSONObject.wrap(value);
        }
        BeanWrapperImpl wrapper = new BeanWrapperImpl(value);
        JSONObject json = new JSONObject();
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            // Every readable property is written except 'class', which every object exposes
            // through getClass.
            if (pd.getReadMethod() != null && !"class".equals(pd.getName())) {
                json.put(pd.getName(), buildJSONValue(wrapper.getPropertyValue(pd.getName()), dateAsMillis));
            }
        }
        return json;
    }

    /**
     * 按方法（在接口上解析泛型）的参数类型转换JSON数组中的各个值，JSON null转为null
     */
    public static Object[] parseParametersJSONArray(Class<?> interfaceClass, Method method, JSONArray params) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Object[] result = new Object[types.length];
        // Only as many values as both lengths allow are read: extra JSON values are ignored, and
        // parameters without a value stay null, as do those given JSON null.
        for (int i = 0; i < types.length && i < params.length(); i++) {
            Object value = params.get(i);
            if (value == JSONObject.NULL) {
                continue;
            }
            // Resolving against the interface class turns type variables into concrete types, so a
            // parameter declared with a type variable is read as the type the interface binds it
            // to.
            ResolvableType type = ResolvableType.forMethodParameter(new MethodParameter(method, i), ResolvableType.forClass(interfaceClass));
            // Each value is written back to JSON text and read by Jackson into the resolved type,
            // and a value that does not fit throws.
            result[i] = MAPPER.readValue(JSONObject.valueToString(value), MAPPER.constructType(type.getType()));
        }
        return result;
    }

    private static Object[] toObjectArray(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }
}
