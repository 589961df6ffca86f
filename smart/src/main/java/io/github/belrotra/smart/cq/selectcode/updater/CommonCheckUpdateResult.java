/*
 * Plain holder naming an updater and the code types it reports; the list is kept as given and may
 * be null.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import java.util.List;

/**
 * 通过通用查询-检查更新结果：有更新的码表类型
 */
public class CommonCheckUpdateResult {

    private String updater;

    private List<String> codeTypes;

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public List<String> getCodeTypes() {
        return codeTypes;
    }

    public void setCodeTypes(List<String> codeTypes) {
        this.codeTypes = codeTypes;
    }
}
