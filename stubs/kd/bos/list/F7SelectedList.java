// Stand-in for the host platform: a box listing picked values, each removable.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/**
 * Keeps picked value-text items and tells listeners of removals; removing one item only raises the
 * event and leaves the list as it is, while removing all clears it first.
 */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    public F7SelectedList() {
    }

    public void addItems(List<ValueTextItem> values) {
        items.clear();
        if (values != null) {
            items.addAll(values);
        }
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void removeAllItems() {
        items.clear();
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        removeAllListeners.add(listener);
    }

    /** The user removed one item (by its value). */
    public void removeItem(Object value) {
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, value);
        for (F7SelectedListRemoveListener listener : new ArrayList<>(removeListeners)) {
            listener.RemoveClick(event);
        }
    }

    /** The user removed all items. */
    public void removeAll() {
        items.clear();
        F7SelectedListRemoveEvent event = new F7SelectedListRemoveEvent(this, null);
        for (F7SelectedListRemoveListener listener : new ArrayList<>(removeAllListeners)) {
            listener.RemoveClick(event);
        }
    }

    @Override
    protected String state() {
        return items.size() + " items";
    }
}
