/*
 * Updater variant that checks for dictionary changes after a given time.
 */
package io.github.belrotra.smart.cq.selectcode.updater;

import java.util.Date;

/**
 * 字典方式的SelectCodeUpdater
 */
public interface DictSelectCodeUpdater extends SelectCodeUpdater {

    DictCheckUpdateResultData checkForUpdate(Date lastUpdate);
}
