// Stand-in for the host platform: a field of a list's filter panel.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.list.ControlContext;

public class FilterColumn extends Control {
    private String fieldName;
    private LocaleString caption;
    private String entryEntity;
    private ControlContext context;
    private String parentViewKey;

    public FilterColumn() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public ControlContext getContext() {
        return context;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }

    public String getParentViewKey() {
        return parentViewKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    /** The kind of editor the panel shows for the field. */
    protected String getFilterControlType() {
        return "text";
    }

    @Override
    protected String state() {
        return fieldName == null ? "" : fieldName;
    }
}
