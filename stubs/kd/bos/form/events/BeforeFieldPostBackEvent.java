// Stand-in for the host platform: a field value is about to come back from the client.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final Object value;
    private final int rowIndex;

    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
