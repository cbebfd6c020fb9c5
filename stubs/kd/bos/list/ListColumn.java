// Stand-in for the host platform: a list column control bound to a field of the listed entity.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private LocaleString caption;
    private LocaleString width;
    private int visible = 63;
    private int seq;
    private boolean hyperlink;
    private String className;
    private String textAlign;
    private boolean columnFilter = true;
    private boolean columnOrder = true;

    public ListColumn() {
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getWidth() {
        return width;
    }

    @Override
    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /** Where the column shows, as bits (list, filter, ...); 0 hides it. */
    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public boolean isColumnFilter() {
        return columnFilter;
    }

    @Override
    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public boolean isColumnOrder() {
        return columnOrder;
    }

    @Override
    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }

    @Override
    protected String state() {
        return listFieldKey == null ? "" : listFieldKey;
    }
}
