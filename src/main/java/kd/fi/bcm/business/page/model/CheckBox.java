/*
 * A check box element: Element.check gives it a true/false field, and getControl gives it a
 * FieldEdit.
 */
package kd.fi.bcm.business.page.model;

public class CheckBox extends Element {
    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public CheckBox(String name, String sign) {
        super(name, sign);
    }
}
