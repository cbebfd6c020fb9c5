package kd.fi.bcm.common.oplog;

/**
 * An event that the operation log records: its id, the key of what was operated and whether it was cancelled.
 */
public interface IWatchableEvent {

    String getId();

    String getSubSourceKey();

    boolean isCanceled();
}
