// Stand-in for the host platform: an embedded page shown from an address.
package kd.bos.form.control;

public class IFrame extends Control {
    private String src;

    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    protected String state() {
        return "src=" + src;
    }
}
