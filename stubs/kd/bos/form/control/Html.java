// Stand-in for the host platform: a piece of HTML shown on a form.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }

    @Override
    protected String state() {
        return "content=" + conent;
    }
}
