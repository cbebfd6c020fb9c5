package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ClickListener;

/**
 * A form plug-in whose control clicks the operation log can record.
 */
public interface IWatchableClickPlugin extends IWatchableInstance, ClickListener {

    void addClickListeners(String... keys);
}
