package kd.fi.bcm.common.oplog;

public interface IWatchableClickPlugin {
}
