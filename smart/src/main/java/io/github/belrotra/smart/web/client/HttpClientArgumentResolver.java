/*
 * Static helpers used on the server side to recognise calls made by the remote client and to
 * rebuild a method's arguments from them. A header value of "2" marks a binary body, which a
 * reader kept in a request attribute decodes for each argument index. Any other client request
 * carries each argument as a request parameter named by its index and holding JSON text. The
 * MethodParameter overload also puts each decoded value into the model under the parameter name.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.utils.BeanUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 请求参数解析器
 */
public class HttpClientArgumentResolver{

    public static boolean isRestClientRequest(@Nullable NativeWebRequest webRequest) {
        if (webRequest == null) {
            return false;
        }
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        return isRestClientRequest(request);
    }

    public static boolean isRestClientRequest(@Nullable HttpServletRequest request) {
        // Either a non-empty header or a non-empty request attribute marks a client request.
        return request != null && (!StringUtils.isEmpty(request.getHeader("x-rest-client-request"))
                || !StringUtils.isEmpty(request.getAttribute("x-rest-client-request")));
    }

    private static boolean isV2RestClientRequest(HttpServletRequest request) {
        return "2".equals(request.getHeader("x-rest-client-request"));
    }

    /*
     * 按类名加载类，加载失败时返回null
     */
    private static Class<?> tryGetClass(String name) {
        try {
            // initialize=false loads the class without running its static initialisers; any
            // failure yields null.
            return Class.forName(name, false, HttpClientArgumentResolver.class.getClassLoader());
        } catch (Exception e) {
            return null;
        }
    }

    private static Object convertArgument(String json, Type type) {
        if (type instanceof Class) {
            Class<?> clazz = (Class<?>) type;
            // Simple value types are converted from plain text; all other types go through JSON.
            if (BeanUtils.isSimpleValueType(clazz)) {
                return BeanUtils.convert(json, clazz);
            }
        }
        return JSON.deSerialize(type, json);
    }

    /**
     * 解析请求参数
     * @param idx           参数索引
     * @param type          参数类型
     * @return  返回解析后的参数值
     */
    public static Object resolveArgument(int idx, HttpServletRequest request, Type type) throws Exception {
        if (isV2RestClientRequest(request)) {
            // The reader is stored on the request so that every argument of one call reads from
            // the same reader over the single body stream.
            BinaryRestParameterReader reader = BeanUtils.of(request.getAttribute("#BinaryRestParameterReader#")
                    , BinaryRestParameterReader.class);
            if (reader == null) {
                reader = new BinaryRestParameterReader(request.getInputStream());
                request.setAttribute("#BinaryRestParameterReader#", reader);
            }
            return reader.read(type, idx);
        } else {
            // The parameter name is the argument index; for example, the first argument is read
            // from parameter "0".
            String json = request.getParameter(String.valueOf(idx));
            Object value = null;
            // An empty value, the text null or the quoted text "null" all leave the argument null.
            if (!StringUtils.isEmpty(json) && !"null".equalsIgnoreCase(json) && !"\"null\"".equalsIgnoreCase(json)) {
                if (Class.class.equals(type)) {
                    value = tryGetClass(json);
                }
                if (type instanceof Class || type instanceof TypeVariable) {
                    value = convertArgument(json, type);
                } else if (type instanceof ParameterizedType) {
                    ParameterizedType pt = (ParameterizedType) type;
                    // A Class<?> parameter is loaded by name, and a class that cannot be found
                    // gives null.
                    if (Class.class.equals(pt.getRawType())) {
                        value = tryGetClass(json);
                    } else {
                        value = convertArgument(json, type);
                    }
                }
            }
            return value;
        }
    }

    public static Object resolveArgument(MethodParameter parameter,
                                         ModelAndViewContainer mavContainer,
                                         HttpServletRequest request) throws Exception {

        if (parameter == null) {
            return null;
        }
        // 获取参数索引
        int idx = parameter.getParameterIndex();
        // 获取参数对应的类型
        Type type = parameter.getGenericParameterType();
        Object value = resolveArgument(idx, request, type);
        // The value is added to the model only when it is non-null and the parameter name is
        // known, for example when compiled with -parameters.
        if (value != null && mavContainer != null && parameter.getParameterName() != null) {
            mavContainer.addAttribute(parameter.getParameterName(), value);
        }
        return value;
    }
}
