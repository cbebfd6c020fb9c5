package kd.fi.bcm.spread.domain.view.event;

import java.util.EventObject;

import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;

/**
 * An action on the spread passed to the listeners: its source (a cell, the execution info or the
 * spread model), the action, a parameter (the new value), and a value a before-listener may put in
 * place of it (the check parameter). A listener can cancel the action.
 */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Object source;
    private final ActionName actionName;
    private final Object param;
    private Object checkParam;
    private boolean cancel;

    public NotifyEvent(Object source, ActionName actionName) {
        this(source, actionName, null);
    }

    public NotifyEvent(Object source, ActionName actionName, Object param) {
        super(source == null ? ActionName.class : source);
        this.source = source;
        this.actionName = actionName;
        this.param = param;
    }

    @Override
    public Object getSource() {
        return source;
    }

    public ActionName getActionName() {
        return actionName;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam() {
        return (T) param;
    }

    public Object getCheckParam() {
        return checkParam;
    }

    public void setCheckParam(Object checkParam) {
        this.checkParam = checkParam;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
