// Stand-in for the host platform: a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private List<Control> items = new ArrayList<>();
    private boolean collapse;

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    protected String state() {
        StringBuilder sb = new StringBuilder();
        if (collapse) {
            sb.append("collapsed, ");
        }
        sb.append("items=[");
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(items.get(i).getKey());
        }
        return sb.append(']').toString();
    }
}
