/*
 * Extends the framework's select code base with an update-options slot, read by the providers when
 * they check for and load updated code data.
 */
package io.github.belrotra.smart.cq.selectcode;

import io.github.belrotra.smart.cq.selectcode.updater.SelectCodeUpdateOptions;

public abstract class  BaseSelectCode extends io.github.belrotra.smart.framework.service.support.SelectCode {
    
    private SelectCodeUpdateOptions updateOptions;
    
    public SelectCodeUpdateOptions getUpdateOptions() {
        return updateOptions;
    }

    public void setUpdateOptions(SelectCodeUpdateOptions updateOptions) {
        this.updateOptions = updateOptions;
    }
}
