/*
 * Plain property-to-column mapping holding the type, property name, column name and key flag; row
 * values are read through TypeUtils using the declared type.
 */
package io.github.belrotra.smart.data.object;

import io.github.belrotra.smart.data.utils.TypeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 简单字段
 *
 */
public class SimplePropertyColumn implements PropertyColumn {

    private Class<?> type;
    private String property;
    private String column;
    private boolean primaryKey;

    /**
     * Leaves every field null or false until the setters are called.
     */
    public SimplePropertyColumn(){}

    /**
     * Column may be null, as ComplexPropertyColumn passes for nested objects.
     */
    public SimplePropertyColumn(Class<?> type, String property, String column, boolean primaryKey) {
        this.type = type;
        this.property = property;
        this.column = column;
        this.primaryKey = primaryKey;
    }

    public Class<?> getPropertyType() {
        return type;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public void setIsPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }


    public void setPropertyType(Class<?> type) {
        this.type = type;
    }

    public Object getSQLParamValue(Object value) {
        return null;
    }

    public Object getPropertyValue(ResultSet rs, int index) throws SQLException {
        // Reads the value at the given column index, passing the declared property type to
        // TypeUtils for conversion.
        return TypeUtils.getResultSetValue(rs, index, type);
    }

    @Override
    public String toString() {
        // The type is not part of this text.
        return "{property=" + property + ", column=" + column + ", primaryKey=" + primaryKey + "}";
    }
}
