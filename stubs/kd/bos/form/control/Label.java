// Stand-in for the host platform: a label showing a text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;

public class Label extends Control implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
    }

    /** Clicks the label, as a button is clicked. */
    public void click() {
        Button.fireClick(this, clickListeners);
    }

    @Override
    protected String state() {
        return "text=" + text;
    }
}
