/*
 * Maps a property whose value is itself a mapped object: reading a row builds a new instance of
 * the nested type and fills it from the nested class's own property columns.
 */
package io.github.belrotra.smart.data.object;

import io.github.belrotra.smart.data.utils.TypeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.cglib.beans.BeanMap;

/**
 * 嵌套对象字段
 *
 */
public class ComplexPropertyColumn extends SimplePropertyColumn {

    private PersisterClass<?> persisterClass;

    public ComplexPropertyColumn(PersisterClass<?> persisterClass, String property, boolean primaryKey) {
        // The property type comes from the nested persister class, and no column name is set.
        super(persisterClass.getType(), property, null, primaryKey);
        this.persisterClass = persisterClass;
    }


    public PersisterClass<?> getPersisterClass() {
        return persisterClass;
    }

    @Override
    public Object getPropertyValue(ResultSet rs, int index) throws SQLException {
        List<IndexedPropertyColumn> pcds = TypeUtils.createIndexedPropertyColumn(this.persisterClass.getPropertyColumns(), rs);
        BeanMap bm = TypeUtils.createBeanMap(null, getPropertyType());
        // Built through its no-arg constructor, so the nested type needs one; this instance is
        // returned even when every column is null.
        Object returnValue = BeanUtils.instantiateClass(getPropertyType());

        for (IndexedPropertyColumn pcd : pcds) {
            Object value = pcd.propertyColumn.getPropertyValue(rs, pcd.index);
            // Null column values are skipped, so those properties keep the defaults the
            // constructor gave them.
            if (value != null) bm.put(returnValue, pcd.propertyColumn.getProperty(), value);
        }
        return returnValue;
    }
}
