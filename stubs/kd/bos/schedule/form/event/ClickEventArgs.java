// Stand-in for the host platform: a click on a background task in the task list.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    /** Asks the task list to drop the task after this click. */
    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
