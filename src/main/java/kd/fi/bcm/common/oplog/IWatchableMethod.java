package kd.fi.bcm.common.oplog;

/**
 * A piece of work whose run the operation log records.
 */
@FunctionalInterface
public interface IWatchableMethod<R> {

    R call();
}
