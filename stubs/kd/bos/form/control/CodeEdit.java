// Stand-in for the host platform: a code editor holding a text.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected String state() {
        return "text=" + text;
    }
}
