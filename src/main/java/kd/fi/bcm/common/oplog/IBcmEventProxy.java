package kd.fi.bcm.common.oplog;

/**
 * Stands between an event source and its handler so the operation log can record the event.
 */
public interface IBcmEventProxy<T extends IWatchableEvent> {

    IWatchableInstance getWatchInstance();

    /** Whether the event is to be recorded. */
    boolean isMonitor(T event);
}
