// Stand-in for the host platform: a floating menu; its item clicks go to the registered item listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;

public class FloatMenu extends Control implements ISuportClick {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    @Override
    public void addClickListener(ClickListener listener) {
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void itemClick(String itemKey, String operationKey) {
        Toolbar.fireItemClick(this, itemClickListeners, itemKey, operationKey);
    }
}
