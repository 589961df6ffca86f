/*
 * Records which bean properties were changed through a proxy's setters and answers the
 * ModelWrapper methods from that record. Setter calls are tracked, then passed on to the target;
 * calls named like the interface methods are answered here, and any other call goes straight to
 * the target.
 */
package io.github.belrotra.smart.data.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.cglib.beans.BeanMap;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

class ModelWrapperInterceptor implements MethodInterceptor {

    /**
     * Names of changed fields in first-change order; stays null when the bean has no properties,
     * and in that case the setter path never reaches it.
     */
    private List<String> changes;
    private final BeanMap modelMap;
    private final List<String> fields;

    public ModelWrapperInterceptor(BeanMap modelMap) {
        this.modelMap = modelMap;
        this.fields = new ArrayList<String>(modelMap.keySet());
        if (!fields.isEmpty()) this.changes = new ArrayList<>(fields.size() - 1);
    }


    /**
     * True for names shorter than four characters or not starting with set, so a bare set counts
     * as a non-setter.
     */
    private static boolean isNoneSetMethod(String methodName) {
        return methodName.length() < 4 || methodName.charAt(0) != 's' || methodName.charAt(1) != 'e' || methodName.charAt(2) != 't';
    }


    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        Object[] args = invocation.getArguments();
        if (isNoneSetMethod(methodName)) {
            if ("changeFields".equals(methodName)) {
                return changes == null ? new ArrayList<String>() : new ArrayList<>(changes);
            } else if ("changeValues".equals(methodName)) {
                if (CollectionUtils.isEmpty(changes)) return Collections.emptyMap();
                Map<String, Object> map = new HashMap<String, Object>(changes.size());
                for (String field : changes) {
                    // Values are read through the BeanMap, so they are the model's current values,
                    // not the ones passed when the change was made.
                    map.put(field, modelMap.get(field));
                }
                return map;
            } else if ("clearChanges".equals(methodName)) {
                if (changes != null) this.changes.clear();
                return null;
            } else if ("value".equals(methodName)) {
                String field = (String) args[0];
                if (StringUtils.isEmpty(field)) return null;
                return modelMap.get(field);
            } else {
                return invocation.proceed();
            }
        } else {
            if (args == null || args.length != 1) return invocation.proceed();
            // Turns setName into name: drop the set prefix, then lower-case the first letter.
            char[] array = methodName.substring(3, methodName.length()).toCharArray();
            array[0] = Character.toLowerCase(array[0]);
            String field = new String(array);
            if (!fields.contains(field)) {
                return invocation.proceed();
            }
            Object val = args[0];
            // A field is recorded only once. A null argument always counts; otherwise only a value
            // that differs from the current one counts, so setAge(5) when age is already 5 is not
            // recorded.
            boolean canAdd = !changes.contains(field) && (val == null || !Objects.equals(val, modelMap.get(field)));
            if (canAdd) changes.add(field);
            return invocation.proceed();
        }
    }
}
