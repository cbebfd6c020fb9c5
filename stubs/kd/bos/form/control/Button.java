// Stand-in for the host platform: a button; its click goes to the registered click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String operationKey;

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A button has no items; item listeners are not kept. */
    @Override
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /** Clicks the button: beforeClick to every listener, then click unless one cancelled. */
    public void click() {
        fireClick(this, clickListeners);
    }

    static void fireClick(Control source, List<ClickListener> listeners) {
        BeforeClickEvent before = new BeforeClickEvent(source);
        for (ClickListener l : new ArrayList<>(listeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject evt = new EventObject(source);
        for (ClickListener l : new ArrayList<>(listeners)) {
            l.click(evt);
        }
    }

    @Override
    protected String state() {
        return operationKey == null ? "" : "operationKey=" + operationKey;
    }
}
