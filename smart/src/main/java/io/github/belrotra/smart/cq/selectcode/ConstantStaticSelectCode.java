/*
 * Turns the static fields of a class into static code data: each field's value becomes a pair key,
 * labelled by its CodeKey or else by the field name.
 */
package io.github.belrotra.smart.cq.selectcode;

import io.github.belrotra.smart.utils.KeyValuePair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 通过java class的静态常量生成代码数据,可通过CodeKey设置标签、顺序或隐藏
 *
 */
public class ConstantStaticSelectCode extends StaticSelectCode {

    public void setConstantClass(Class<?> constantClass) throws Exception {
        Assert.notNull(constantClass, "constantClass not be null");
        Field[] fields = constantClass.getDeclaredFields();
        List<Object> codeList = new ArrayList<>();
        for (Field field : fields) {
            // Instance fields are skipped, so get(null) never needs an object.
            if (Modifier.isStatic(field.getModifiers())) {
                // Lets private constants be read.
                field.setAccessible(true);
                Object val = field.get(null);
                KeyValuePair<Object, Object> pair = new KeyValuePair<>();
                pair.setKey(val);
                CodeKey codeKey = field.getAnnotation(CodeKey.class);
                if (codeKey != null) {
                    if (codeKey.isHide()) {
                        continue;
                    }
                    pair.setValue(codeKey.label());
                    pair.setOrder(codeKey.order());
                }
                // Also covers an annotation left with its empty default label.
                if (StringUtils.isEmpty(pair.getValue())) {
                    pair.setValue(field.getName());
                }
                codeList.add(pair);
            }
        }
        // Replaces any earlier data, and setData sorts these pairs with OrderComparator.
        super.setData(codeList);
    }
}
