package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A form plug-in whose toolbar item clicks the operation log can record.
 */
public interface IWatchableItemClickPlugin extends IWatchableInstance, ItemClickListener {

    void addItemClickListeners(String... keys);

    default void afterItemClick(ItemClickEvent evt) {
    }
}
