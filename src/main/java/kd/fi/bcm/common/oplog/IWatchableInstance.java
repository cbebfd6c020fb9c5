package kd.fi.bcm.common.oplog;

/**
 * Where watched events come from: the form (source key), its application and the current model.
 */
public interface IWatchableInstance {

    String getSourceKey();

    String getBizAppId();

    String getCurModelNumber();
}
