package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * The work of a background adjustment operation (AdjustOperationThreadHelper.excuteInThread): how many items it
 * handles, which its progress record counts, and the work itself on the operation's dimensions and log.
 */
public abstract class OperationRunable {

    public OperationRunable() {
    }

    public abstract int getCount();

    public abstract void run(Map<String,Object> f7Map, AdjRecordLog log);
}
