package io.github.belrotra.smart.cq.selectcode.updater;

/**
 * 下拉码更新
 *
 * @see DictSelectCodeUpdater
 * @see CommonSelectCodeUpdater
 *
 * @see io.github.belrotra.smart.cq.selectcode.SelectCode
 */
public interface SelectCodeUpdater {

    /**
     * 更新名
     */
    String getUpdaterName();
}
