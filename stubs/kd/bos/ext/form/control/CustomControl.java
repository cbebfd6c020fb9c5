// Stand-in for the host platform: a custom web component of a form; it keeps the data last sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    /** Sends data to the component. */
    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    protected String state() {
        return "data=" + data;
    }
}
