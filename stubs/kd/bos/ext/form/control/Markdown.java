// Stand-in for the host platform: a piece of markdown text shown on a form.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected String state() {
        return "text=" + text;
    }
}
