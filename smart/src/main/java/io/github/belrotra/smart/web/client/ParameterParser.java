/*
 * Turns the arguments of a reflected client method call into the pieces of an outgoing HTTP
 * request: a body, its content type, query/form variables, path variables and an optional
 * PageInfo. Construct it with the method and its argument array, call parsePost or parseGet once,
 * then read the results through the getters. Both parse methods feed each argument through
 * processArg, which uses the parameter's annotations to route it; all routes end in addVars
 * filling the shared vars map or in the pathVars map. parsePost then packs vars into a JSON,
 * multipart or URL-encoded body, while parseGet leaves vars for the caller.
 */
package io.github.belrotra.smart.web.client;

import io.github.belrotra.smart.framework.orm.support.PageInfo;
import io.github.belrotra.smart.json.JSON;
import io.github.belrotra.smart.utils.BeanUtils;
import io.github.belrotra.smart.web.rest.support.JsonParam;
import io.github.belrotra.smart.web.utils.HttpUtils;
import io.github.belrotra.smart.web.utils.MultipartBuilder;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

class ParameterParser {
    private Object[] args;
    private Parameter[] params;
    private boolean isJsonPost, isMultipart;
    private byte[] body;
    /**
     * Collects request variables in insertion order, with one key able to hold many values; a
     * LinkedMultiValueMap keeps repeated names such as the elements of a list.
     */
    private MultiValueMap<String, Object> vars = new LinkedMultiValueMap<>();
    private String contentType;
    private PageInfo pageInfo;

    private Map<String, String> pathVars;

    ParameterParser(Method method, Object[] args) {
        this.args = args;
        this.params = method.getParameters();
    }

    void parsePost() {
        vars.clear();
        if (args == null || args.length == 0) {
            return;
        }
        // Iterates over the declared parameters and indexes args with the same i, so both arrays
        // must have the same length.
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            // StringUtils.isEmpty is true for null and for the empty string, so such arguments add
            // nothing to the request.
            if (StringUtils.isEmpty(arg)) {
                continue;
            }

            // A PageInfo argument is remembered here and still flows on through processArg like
            // any other bean.
            if (arg instanceof PageInfo) {
                this.pageInfo = ((PageInfo) arg);
            }

            Parameter param = params[i];
            if (param.isAnnotationPresent(RequestBody.class)) {
                isJsonPost = true;
                this.body = HttpUtils.buildJsonHttpEntity(arg).getBody();
                contentType = "application/json;charset=UTF-8";
            } else {
                processArg(param, arg);
            }
        }

        if (!isJsonPost) {
            // Only the first value under each key is checked, so a file that comes second in a
            // list does not switch the body to multipart.
            isMultipart = vars.keySet().stream().anyMatch(key->isMultipart(vars.getFirst(key)));
            if (isMultipart) {
                MultipartBuilder builder = new MultipartBuilder();
                try {
                    for (Map.Entry<String, List<Object>> entry : vars.entrySet()) {
                        List<Object> values = entry.getValue();
                        if (values != null) {
                            for (Object val : values) {
                                builder.addDataPart(entry.getKey(), val);
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Wraps any checked exception from building a part so callers do not have to
                    // handle it.
                    throw new IllegalStateException(ex);
                }

                this.body = builder.getBytes();
                contentType = builder.getContentType();
            } else {
                // For example vars {a=[1], b=[x, y]} is sent as the bytes of "a=1&b=x&b=y".
                this.body = buildUriVars().getBytes(StandardCharsets.UTF_8);
                contentType = "application/x-www-form-urlencoded;charset=UTF-8";
            }
            // Once the variables are inside the body they are cleared, so getVars is empty after a
            // non-JSON post; after a JSON post, vars still holds the non-body arguments.
            vars.clear();
        }
    }

    void parseGet() {
        vars.clear();
        if (args == null || args.length == 0) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            if (StringUtils.isEmpty(arg)) {
                continue;
            }

            if (arg instanceof PageInfo) {
                this.pageInfo = ((PageInfo) arg);
            }

            Parameter param = params[i];
            processArg(param, arg);
        }
    }
    
    /**
     * Keys are appended as they are, and each value is converted to a String and then URL-encoded;
     * a key with several values repeats as "k=v1&k=v2". Keys whose value list is empty are
     * skipped.
     */
    public String buildUriVars() {
        if (vars.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, List<Object>>> it = vars.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<Object>> entry = it.next();
            List<Object> listVal = entry.getValue();
            if (listVal == null || listVal.isEmpty()) {
                continue;
            }

            if (listVal.size() == 1) {
                builder.append(entry.getKey()).append('=').append(HttpUtils.encodeUrl(BeanUtils.convert(listVal.get(0), String.class)));
            } else {
                Iterator<Object> itVal = listVal.iterator();
                while (itVal.hasNext()) {
                    builder.append(entry.getKey()).append('=').append(HttpUtils.encodeUrl(BeanUtils.convert(itVal.next(), String.class)));
                    if (itVal.hasNext()) {
                        builder.append('&');
                    }
                }
            }

            if (it.hasNext()) {
                builder.append('&');
            }
        }
        return builder.toString();
    }

    private void processArg(Parameter param, Object arg) {
        RequestParam rp;
        if ((rp = param.getAnnotation(RequestParam.class)) != null) {
            // BeanUtils.ifnull chooses the variable name from the annotation's value, its name and
            // the reflected parameter name.
            String name = BeanUtils.ifnull(rp.value(), rp.name(), param.getName());
            addVars(name, arg);
        } else {
            JsonParam jp;
            if ((jp = param.getAnnotation(JsonParam.class)) != null) {
                String name = BeanUtils.ifnull(jp.value(), param.getName());
                addVars(name, JSON.serialize(arg));
            } else {
                PathVariable pv;
                if ((pv = param.getAnnotation(PathVariable.class)) != null) {
                    String name = BeanUtils.ifnull(pv.value(), pv.name(), param.getName());
                    if (pathVars == null) {
                        pathVars = new HashMap<>(1);
                    }
                    pathVars.put(name, BeanUtils.convert(arg, String.class));
                } else if (arg instanceof Class<?>) {
                    addVars(param.getName(), ((Class<?>) arg).getName());
                } else if (BeanUtils.isSimpleValueType(arg.getClass())) {
                    addVars(param.getName(), BeanUtils.convert(arg, String.class));
                } else if (arg instanceof Collection || arg.getClass().isArray()) {
                    addVars(param.getName(), arg);
                } else {
                    // An unannotated bean is flattened with no prefix, so its top-level property
                    // names become variable names directly.
                    processArgs("", BeanUtils.toMap(arg));
                }
            }
        }
    }

    /**
     * Each map key gets preName in front. The caller passes either "" for a top-level bean or
     * "parent." for a nested one.
     */
    private void processArgs(String preName, Map<String, Object> map) {
        map.entrySet().stream().forEach(entry -> {
            processArg(StringUtils.isEmpty(preName) ? entry.getKey() : preName.concat(entry.getKey()), entry.getValue());
        });
    }

    /**
     * Files, simple values, collections and arrays are stored under the dotted name as they are.
     * Any other object is flattened again, so property city of a nested address property ends up
     * under "address.city".
     */
    private void processArg(String name, Object value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }

        if (isMultipart(value) || BeanUtils.isSimpleValueType(value.getClass()) || value instanceof Collection || value.getClass().isArray()) {
            addVars(name, value);
        } else {
            Map<String, Object> map = BeanUtils.toMap(value);
            processArgs(name.concat("."), map);
        }
    }

    /**
     * Expands a collection or array into one entry per element under the same name; a byte[] is
     * also an array and is therefore spread into separate byte entries here.
     */
    private void addVars(String name, Object value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                vars.add(name, item);
            }
        } else if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            for (int i = 0; i < len; i++) {
                vars.add(name, Array.get(value, i));
            }
        } else {
            vars.add(name, value);
        }
    }

    /**
     * These are the value types that switch parsePost to a multipart body.
     */
    private static boolean isMultipart(Object value) {
        return value instanceof MultipartFile || value instanceof Resource || value instanceof File || value instanceof byte[];
    }

    public boolean isJsonPost() {
        return isJsonPost;
    }

    public boolean isMultipart() {
        return isMultipart;
    }

    public byte[] getBody() {
        return body;
    }

    public MultiValueMap<String, Object> getVars() {
        return vars;
    }

    public String getContentType() {
        return this.contentType;
    }

    public PageInfo getPageInfo() {
        return this.pageInfo;
    }

    public Map<String, String> getPathVars() {
        return this.pathVars;
    }

    /**
     * A callback that receives a name and a value.
     */
    interface Action {
        void doAction(String name, Object value);
    }
}
