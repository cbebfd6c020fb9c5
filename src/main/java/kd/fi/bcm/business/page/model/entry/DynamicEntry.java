package kd.fi.bcm.business.page.model.entry;

import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;

public class DynamicEntry implements java.io.Serializable {

    /** The entry's sign and its column elements, in the order added. */
    private final String sign;
    private final java.util.List<Element> elements = new java.util.ArrayList<>(8);

    public DynamicEntry(String arg0) {
        this.sign = arg0;
    }

    public void addElement(TextEditElement arg0) {
        addElement((Element) arg0);
    }

    public void addElement(Element arg0) {
        if (arg0 != null) {
            elements.add(arg0);
        }
    }
}
