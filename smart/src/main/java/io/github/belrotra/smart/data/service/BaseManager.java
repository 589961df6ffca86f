/*
 * Marker interface that ties the data layer's managers to the MyBatis manager contract.
 */
package io.github.belrotra.smart.data.service;

import io.github.belrotra.smart.framework.service.mybatis.base.MybatisManager;

public interface BaseManager extends MybatisManager{

}
