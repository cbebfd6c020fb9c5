/*
 * Shows the inherited data-log list, restricted by an extra filter on top of the superclass
 * filters to records whose bizapp number is cm.
 */
package kd.fi.bcm.formplugin.logmanage;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.formplugin.LogOperactionListPluginV2;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * bcm系统数据日志列表页插件
 *
 */
public class BcmLogOperactionListPluginV2 extends LogOperactionListPluginV2 {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmLogOperactionListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter q = new QFilter("bizapp.number", "=", "cm");
        e.getQFilters().add(q);
    }

}
