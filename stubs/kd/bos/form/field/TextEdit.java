// Stand-in for the host platform: a text field editor; clicks on it and on its button go to its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;

public class TextEdit extends FieldEdit implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();
    private final List<Tips> tips = new ArrayList<>();
    private String text;

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public void hideTips() {
        tips.clear();
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A click on the field: beforeClick, then click unless a listener cancelled. */
    public void click() {
        fire(clickListeners);
    }

    /** A click on the field's button. */
    public void buttonClick() {
        fire(buttonClickListeners);
    }

    private void fire(List<ClickListener> listeners) {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(listeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        java.util.EventObject evt = new java.util.EventObject(this);
        for (ClickListener l : new ArrayList<>(listeners)) {
            l.click(evt);
        }
    }

    @Override
    protected String state() {
        return super.state() + (text == null ? "" : ", text=" + text) + (tips.isEmpty() ? "" : ", tips=" + tips.size());
    }
}
