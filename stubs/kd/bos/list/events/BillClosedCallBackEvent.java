// Stand-in for the host platform: a bill opened from a list was closed.
package kd.bos.list.events;

import kd.bos.form.events.ClosedCallBackEvent;

public class BillClosedCallBackEvent extends ClosedCallBackEvent {
    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source, actionId, returnData);
    }
}
