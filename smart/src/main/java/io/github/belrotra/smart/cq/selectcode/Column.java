/*
 * Describes one display column; instances are mutable, so copy gives callers a separate one to
 * change.
 */
package io.github.belrotra.smart.cq.selectcode;

/**
 * 代码列信息：标题、字段名及宽度
 */
public class Column {

    private String title;
    private String field;
    /**
     * Null when no width is set.
     */
    private Integer width;

    public Column() {
    }

    public Column(String title, String field) {
        this.title = title;
        this.field = field;
    }

    /**
     * Copies all three fields; a null width is copied as null.
     */
    public Column copy() {
        Column col = new Column(title, field);
        col.width = width;
        return col;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }
}
