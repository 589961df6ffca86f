package io.github.belrotra.smart.cq.selectcode.updater;

import java.util.List;

/**
 * 通过通用查询更新的下拉码更新器
 */
public interface CommonSelectCodeUpdater extends SelectCodeUpdater {

    /**
     * 检查需要更新的数据
     * @param checks 需要更新检查的数据
     *
     * @return 更新检查的结果。
     */
    CommonCheckUpdateResult checkForUpdate(List<CheckUpdaterInfo> checks);

    /**
     * 获取更新的数据
     */
    CommonCheckUpdateResultData getUpdatedData(CheckUpdaterInfo checkInfo);
}
