// Stand-in for the host platform: the editor of a combo field, holding the choices it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();
    private final List<Tips> tips = new ArrayList<>();
    private ComboItem selected;

    /** Replaces the choices in place, so that a copy made by clone() and the control on the page show the same ones. */
    public void setComboItems(List<ComboItem> comboItems) {
        List<ComboItem> items = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
        this.comboItems.clear();
        this.comboItems.addAll(items);
    }

    /** Shows the item as the one chosen. */
    public void selectedStore(ComboItem item) {
        this.selected = item;
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public void hideTips() {
        tips.clear();
    }

    @Override
    protected String state() {
        return super.state() + ", items=" + comboItems + (selected == null ? "" : ", selected=" + selected.getValue()) + (tips.isEmpty() ? "" : ", tips=" + tips.size());
    }
}
