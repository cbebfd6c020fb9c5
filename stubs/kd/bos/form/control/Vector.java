// Stand-in for the host platform: an icon drawn from a font class.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;

public class Vector extends Control implements ISuportClick {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String fontClass;

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    @Override
    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void addItemClickListener(ItemClickListener listener) {
    }

    public void click() {
        Button.fireClick(this, clickListeners);
    }

    @Override
    protected String state() {
        return "fontClass=" + fontClass;
    }
}
