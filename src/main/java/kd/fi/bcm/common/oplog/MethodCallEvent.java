package kd.fi.bcm.common.oplog;

import java.io.Serializable;

/**
 * One call of a watched method: its id and the method name (the key of what was operated).
 */
public class MethodCallEvent implements IWatchableEvent, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String methodName;

    public MethodCallEvent(String id, String methodName) {
        this.id = id;
        this.methodName = methodName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSubSourceKey() {
        return methodName;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
