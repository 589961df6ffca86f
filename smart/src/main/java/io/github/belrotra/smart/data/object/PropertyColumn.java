package io.github.belrotra.smart.data.object;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 属性和字段映射关系
 *
 */
public interface PropertyColumn {

    /**
     * 获取属性类型
     */
    Class<?> getPropertyType();

    /**
     * 获取属性名
     */
    String getProperty();

    /**
     * 获取字段名
     */
    String getColumn();

    /**
     * 是否是主键
     */
    boolean isPrimaryKey();

    /**
     * 获取字段设置到SQL占位符的值
     * @param value 属性值
     */
    Object getSQLParamValue(Object value);

    /**
     * 获取结果集中属性值
     * @param rs 结果集
     * @param index 字段索引
     */
    Object getPropertyValue(ResultSet rs, int index) throws SQLException;

}
