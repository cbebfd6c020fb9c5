// Stand-in for the host platform: a toolbar; its item clicks go to the registered item listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control implements ISuportClick {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** A toolbar only has item clicks; click listeners are not kept. */
    @Override
    public void addClickListener(ClickListener listener) {
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Clicks an item: beforeItemClick to every listener, then itemClick unless one cancelled. */
    public void itemClick(String itemKey, String operationKey) {
        fireItemClick(this, itemClickListeners, itemKey, operationKey);
    }

    static void fireItemClick(Control source, List<ItemClickListener> listeners, String itemKey,
            String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(source, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(evt);
        }
    }
}
