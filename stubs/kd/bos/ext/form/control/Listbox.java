// Stand-in for the host platform: a list of items of which one is active; a click on an item goes to its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();
    private final List<ListboxClickListener> listeners = new ArrayList<>();
    private String activeItem;

    public void addItems(List<ListboxItem> items) {
        this.items.addAll(items);
    }

    public void activeItem(String itemId) {
        this.activeItem = itemId;
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        listeners.add(listener);
    }

    /** A click on the item: it becomes active and the listeners hear of it. */
    public void listboxClick(String itemId) {
        this.activeItem = itemId;
        ListboxEvent evt = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listeners)) {
            l.listboxClick(evt);
        }
    }

    @Override
    protected String state() {
        return "items=" + items.size() + ", active=" + activeItem;
    }
}
