package kd.fi.bcm.business.page.model.entry;

import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;

public class DynamicEntry {

    public DynamicEntry(String arg0) {
    }

    public void addElement(TextEditElement arg0) {
        // TODO behaviour
    }

    public void addElement(Element arg0) {
        // TODO behaviour
    }
}
