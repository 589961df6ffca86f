package io.github.belrotra.smart.framework.core.support;

/**
 * DESCRIPTION: 操作者获取服务
 */

public interface OperatorService {

    /**
     * 获取操作者code
     * @return
     */
    public String getOperatorCode();

    /**
     * 获取操作者名字
     * @return
     */
    public String getOperatorName();

    /**
     * 获取操作者的完整信息
     * @return
     */
    public Object getOperator();
}
