// Stand-in for the host platform: the editor of a field of the model, in the form head or in an entry's column.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    protected String fieldKey;
    protected String entryKey;
    protected IDataEntityProperty prop;
    private LocaleString caption;
    private Boolean mustInput;
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();
    private Boolean visible;
    private boolean focus;

    /** Whether the property is a field of an entry (its type sits under another type), not of the head. */
    protected boolean isEntryProperty(IDataEntityProperty property) {
        return property != null && property.getParent() != null && property.getParent().getParent() != null;
    }

    /** The field the editor edits; its key unless set otherwise. */
    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The property of the field, as set or else as the model's entity type has it (a field of its entry's rows when given its entry). */
    public IDataEntityProperty getProperty() {
        if (prop == null) {
            IDataModel model = getModel();
            if (model != null && entryKey != null && model.getDataEntityType() != null
                    && model.getDataEntityType().getProperty(entryKey) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                prop = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) model.getDataEntityType().getProperty(entryKey))
                        .getDynamicCollectionItemPropertyType().getProperty(getFieldKey());
            }
            if (prop == null && model != null) {
                prop = model.getProperty(getFieldKey());
            }
        }
        return prop;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether the code marked the field must-input (the save refuses it empty). */
    public boolean isMustInput() {
        return Boolean.TRUE.equals(mustInput);
    }

    /** The caption set on the editor, or null. */
    public LocaleString getCaption() {
        return caption;
    }

    /** Enables or locks the editor in one row of its entry. */
    public void setEnable(String lockedType, boolean enable, int row) {
        rowEnable.put(row, enable);
    }

    /** Whether the code enabled (true) or locked (false) the editor in the row, or null where it set neither. */
    public Boolean getEnable(int row) {
        return rowEnable.get(row);
    }

    /** Whether the code hid the editor. */
    public boolean isHidden() {
        return Boolean.FALSE.equals(visible);
    }

    /** Shows or hides the editor; the first argument names the status ("" for all). */
    public void setVisible(String status, boolean visible) {
        this.visible = visible;
    }

    /** Shows or hides the editor; the first argument is unused (null). */
    public void setVisible(Boolean unused, boolean visible) {
        this.visible = visible;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    @Override
    protected String state() {
        StringBuilder sb = new StringBuilder("field=").append(getFieldKey());
        if (caption != null) {
            sb.append(", caption=").append(caption);
        }
        if (mustInput != null) {
            sb.append(", mustInput=").append(mustInput);
        }
        if (visible != null) {
            sb.append(", visible=").append(visible);
        }
        if (focus) {
            sb.append(", focused");
        }
        if (!rowEnable.isEmpty()) {
            sb.append(", rowEnable=").append(rowEnable);
        }
        return sb.toString();
    }
}
