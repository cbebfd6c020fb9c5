// Stand-in for the host platform: the editor of a combo field, holding the choices it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();
    private final List<Tips> tips = new ArrayList<>();
    private ComboItem selected;
    private final java.util.concurrent.atomic.AtomicBoolean itemsSet = new java.util.concurrent.atomic.AtomicBoolean(); // shared with a clone, as the items are

    /** Replaces the choices in place (the layout's no longer shown), so that a copy made by clone() and the control on the page show the same ones. */
    public void setComboItems(List<ComboItem> comboItems) {
        List<ComboItem> items = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
        this.comboItems.clear();
        this.comboItems.addAll(items);
        this.itemsSet.set(true);
    }

    /** The choices shown: those the code set, else those the field's metadata lists, as the layout gives them. */
    public List<ComboItem> shownItems() {
        if (itemsSet.get() || !(getProperty() instanceof kd.bos.entity.property.ComboProp)) {
            return comboItems;
        }
        List<ComboItem> items = new ArrayList<>();
        for (kd.bos.entity.ValueMapItem item : ((kd.bos.entity.property.ComboProp) getProperty()).getComboItems()) {
            items.add(new ComboItem(item.getName(), item.getValue()));
        }
        return items;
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
        return super.state() + ", items=" + shownItems() + (selected == null ? "" : ", selected=" + selected.getValue()) + (tips.isEmpty() ? "" : ", tips=" + tips.size());
    }
}
