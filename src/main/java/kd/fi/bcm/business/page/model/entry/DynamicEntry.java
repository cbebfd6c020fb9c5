/*
 * A serializable entry of a dynamic page: a sign plus its column elements, kept in the order they
 * were added.
 */
package kd.fi.bcm.business.page.model.entry;

import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;

public class DynamicEntry implements java.io.Serializable {

    /** The entry's sign and its column elements, in the order added. */
    private final String sign;
    private final java.util.List<Element> elements = new java.util.ArrayList<>(8);

    public DynamicEntry(String sign) {
        this.sign = sign;
    }

    /**
     * This passes to the Element overload, so both overloads share one list and the same null
     * check.
     */
    public void addElement(TextEditElement textEdit) {
        addElement((Element) textEdit);
    }

    public void addElement(Element textEdit) {
        // A null is ignored, so the list never holds nulls. Adding the same element twice keeps
        // both.
        if (textEdit != null) {
            elements.add(textEdit);
        }
    }
}
