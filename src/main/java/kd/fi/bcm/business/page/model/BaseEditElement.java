/*
 * A field element that edits a value, holding display settings (alignment, visibility, label,
 * required flag) and the entity its values come from. Element.getControl draws one of this exact
 * class as a BasedataEdit.
 */
package kd.fi.bcm.business.page.model;

public class BaseEditElement extends Element {
    private String textAlign;
    private String visible;
    private String displayProp;
    private String number;
    private Object mustInput;
    private String labelDirection;
    private boolean showLabel;
    /**
     * When this is a String and the element is exactly a BaseEditElement, Element.check registers
     * a base data property with it as the base entity id. ComboEditElement passes null here.
     */
    private Object entity;

    public Object getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setMustInput(Object mustInput) {
        this.mustInput = mustInput;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /**
     * Leaves name, sign and entity null. For a null sign, Element.check returns true and
     * getControl returns null.
     */
    protected BaseEditElement() {
    }

    /** @param entity the base data entity the field selects from */
    public BaseEditElement(String name, String sign, Object entity) {
        super(name, sign);
        this.entity = entity;
    }
}
