/*
 * A generic field element described by a type, an edit style, a length, required and quick-add
 * flags, and fixed value-map options. It extends Element directly, so Element.check returns true
 * for it without registering a field, and getControl gives a plain Control.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.entity.ValueMapItem;

public class CommomElememt extends Element {
    private String orgFunc;
    private String type;
    private boolean mustInput;
    private int editStyle;
    private int length;
    private ValueMapItem[] comboItems;
    private String labelDirection;
    private boolean quickAdd;

    public void setComboItems(ValueMapItem[] comboItems) {
        this.comboItems = comboItems;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public void setQuickAdd(boolean quickAdd) {
        this.quickAdd = quickAdd;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** @param type the kind of field; number is the sign */
    public CommomElememt(String type, String name, String number, String entity) {
        super(name, number);
        this.type = type;
        // The entity is kept among the user objects under "entity", where getUserObject("entity")
        // reads it back. It is not the entity field that BaseEditElement carries.
        addUserObject("entity", entity);
    }
}
