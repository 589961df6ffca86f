/*
 * Query info for static codes that also keeps the original StaticSelectCode, since its copied
 * select code has no data.
 */
package io.github.belrotra.smart.cq.selectcode;

public class StaticCodeQueryInfo extends SelectCodeQueryInfo {

    private StaticSelectCode staticSelectCode;

    public StaticSelectCode getStaticSelectCode() {
        return staticSelectCode;
    }

    public void setStaticSelectCode(StaticSelectCode staticSelectCode) {
        this.staticSelectCode = staticSelectCode;
    }
}
