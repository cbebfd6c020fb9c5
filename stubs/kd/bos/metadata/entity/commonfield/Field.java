// Stand-in for the host platform: the designer metadata of a field of an entity; it makes the field's editor.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;

public abstract class Field<T extends FieldEdit> {
    private String id;
    private String key;
    private LocaleString name;
    private boolean mustInput;
    private String defValue;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /** A new editor of this kind of field, must-input as the field is. */
    public T createEdit() {
        T edit = newEdit();
        if (mustInput) {
            edit.setMustInput(true);
        }
        return edit;
    }

    protected abstract T newEdit();
}
