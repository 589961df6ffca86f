package io.github.belrotra.smart.framework.service.mybatis.base;

import io.github.belrotra.smart.framework.service.base.RootManager;

/**
 * 基类Mybatis的Service接口<br/>
 * 【功能说明】<br/>
 * 
 *
 */
public interface MybatisManager extends RootManager {

}
