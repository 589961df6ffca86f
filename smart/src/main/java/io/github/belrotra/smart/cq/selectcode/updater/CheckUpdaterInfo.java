/*
 * Plain holder of one update check: which updater, which code type and when that type was last
 * updated.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import java.util.Date;

/**
 * 客户端的更新检查信息：更新器名、码表类型及上次更新时间
 */
public class CheckUpdaterInfo {

    private String updater;

    private String codeType;

    /**
     * The getter and setter share the Date instance, so changing that Date afterwards changes this
     * object's value.
     */
    private Date lastUpdate;

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
