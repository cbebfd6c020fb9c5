/*
 * A clickable button element, drawn as a Button by Element.getControl.
 */
package kd.fi.bcm.business.page.model;

public class ButtonElement extends Element {
    private Object showLabel;
    private String textAlign;

    public void setShowLabel(Object showLabel) {
        this.showLabel = showLabel;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /**
     * The sign comes first here, the reverse of the superclass order.
     */
    public ButtonElement(String sign, String name) {
        super(name, sign);
    }
}
