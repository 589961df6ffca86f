/*
 * Pairs a property column with the result set index it is read from; ComplexPropertyColumn reads
 * the public fields directly.
 */
package io.github.belrotra.smart.data.object;

/**
 * 字段和索引
 *
 */
public class IndexedPropertyColumn {

    public PropertyColumn propertyColumn;
    public int index;

    public PropertyColumn getPropertyColumn() {
        return propertyColumn;
    }

    public void setPropertyColumn(PropertyColumn propertyColumn) {
        this.propertyColumn = propertyColumn;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
