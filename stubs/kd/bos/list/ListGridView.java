// Stand-in for the host platform: the grid part of a bill list, holding its column controls.
package kd.bos.list;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;

public class ListGridView extends Container {
    private final java.util.List<ClickListener> clickListeners = new java.util.ArrayList<>();

    public ListGridView() {
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The primary key of the focused row of the bill list this grid belongs to. */
    public Object getFocusRowPkId() {
        if (getView() == null) {
            return null;
        }
        for (kd.bos.form.control.Control control : ((kd.bos.form.AbstractFormView) getView()).getControls().values()) {
            if (control instanceof BillList && ((BillList) control).getItems().contains(this)) {
                return ((BillList) control).getFocusRowPkId();
            }
        }
        return null;
    }
}
