// Stand-in for the host platform: the designer metadata of a field's editor on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    private Field<?> field;
    private String fieldId;
    private String alignSelf;
    private String fieldTextAlign;
    private boolean fireUpdEvt;
    private String labelDirection;
    private LocaleString labelWidth;
    private String lock;
    private boolean quickAddNew = true;
    private boolean showTitle = true;
    private Tips ctlTips;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    /** The statuses in which the field is locked, comma separated. */
    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** The field's editor, editing the field's key (the editor's own key when no field is set). */
    @Override
    protected FieldEdit createRuntimeControl() {
        FieldEdit edit = field == null ? new FieldEdit() : field.createEdit();
        edit.setFieldKey(field == null || field.getKey() == null ? key : field.getKey());
        return edit;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            map.put("field", field.getKey());
            put(map, "mustInput", field.isMustInput() ? Boolean.TRUE : null);
        }
        put(map, "fieldId", fieldId);
        put(map, "alignSelf", alignSelf);
        put(map, "fieldTextAlign", fieldTextAlign);
        put(map, "fireUpdEvt", fireUpdEvt ? Boolean.TRUE : null);
        put(map, "labelDirection", labelDirection);
        put(map, "labelWidth", labelWidth);
        put(map, "lock", lock);
        put(map, "quickAddNew", quickAddNew ? null : Boolean.FALSE);
        put(map, "showTitle", showTitle ? null : Boolean.FALSE);
        put(map, "tips", ctlTips);
        return map;
    }
}
