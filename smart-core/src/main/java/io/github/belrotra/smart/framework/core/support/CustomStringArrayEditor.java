/*
 * Converts a delimited text value into a String[] and back for property binding, with
 * ParameterUtils doing both the split and the join.
 */
package io.github.belrotra.smart.framework.core.support;

import io.github.belrotra.smart.framework.core.util.ParameterUtils;

import java.beans.PropertyEditorSupport;

/**
 * DESCRIPTION: 处理框架额外附加参数的字符串数组属性（例如 jsonWriterAttrs=name,sex），
 * 会根据切割字符串自动得到的String[]数组。
 */

public class CustomStringArrayEditor extends PropertyEditorSupport {

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        setValue(ParameterUtils.splitValues(text));
    }

    @Override
    public String getAsText() {
        // Assumes the held value is a String[].
        return ParameterUtils.joinValues((String[])this.getValue());
    }
}
