/*
 * Lookup of a select code definition by its code type string.
 */
package io.github.belrotra.smart.cq.selectcode.provider;

import io.github.belrotra.smart.cq.selectcode.SelectCode;

public interface SelectCodeProvider {

    SelectCode getSelectCode(String codeType);
}
