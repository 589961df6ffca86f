package io.github.belrotra.smart.data.object;

import java.util.List;

/**
 * 持久化类
 * <p>
 * 简单对象、集合对象
 *
 */
public interface PersisterClass<T> {

    /**
     * 获取类型
     */
    Class<T> getType();

    /**
     * 获取映射表名或集合名称
     */
    String getMappingName();

    /**
     * 获取所有字段的映射
     */
    List<PropertyColumn> getPropertyColumns();

    /**
     * 获取主键字段映射
     */
    List<PropertyColumn> getPrimaryKeys();

    /**
     * 通过属性名获取字段映射
     * @param propertyName 属性名
     */
    PropertyColumn getPropertyColumnByProperty(String propertyName);

}
