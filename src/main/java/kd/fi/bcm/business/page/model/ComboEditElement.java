/*
 * A drop-down element whose options are combo items, drawn as a ComboEdit by Element.getControl.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.field.ComboItem;

public class ComboEditElement extends BaseEditElement {
    private List<ComboItem> items;
    private Boolean mustinput;

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public void setMustinput(Boolean mustinput) {
        this.mustinput = mustinput;
    }

    @SuppressWarnings("unchecked")
    public ComboEditElement(String sign, String name, List<?> items) {
        super(name, sign, null);
        // The list is copied, so later changes to the caller's list don't reach the options. A
        // null list throws. The cast is unchecked, so a non-ComboItem entry fails only when it is
        // read.
        this.items = new ArrayList<>((List<ComboItem>) items);
    }
}
