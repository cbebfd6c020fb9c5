/*
 * Wraps a watched item-click plugin as an ItemClickListener and logs item clicks the way the click
 * proxy does. It wraps the event, checks monitoring, opens the phase through OpLogJoinPoint,
 * delegates, closes the phase with the outcome and rethrows. The item key serves as the sub-source
 * key, and equality follows the wrapped plugin.
 */
package kd.fi.bcm.formplugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.auditlog.OpLogHelper;
import kd.fi.bcm.common.oplog.IBcmEventProxy;
import kd.fi.bcm.common.oplog.IWatchableEvent;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;

public class PluginItemClickProxy
        implements IBcmEventProxy<PluginItemClickProxy.OpItemClickEvent>, ItemClickListener {
    private static final Log LOG = LogFactory.getLog(PluginItemClickProxy.class);
    private final IWatchableItemClickPlugin sourcePlugin;

    /**
     * Captures the id from the source's toString, the item key as the sub-source key, and the
     * cancel flag at construction. OpLogJoinPoint pairs start and end calls by that id.
     */
    public static class OpItemClickEvent implements IWatchableEvent {
        private String id;
        private String subSourceKey;
        private boolean isCanceled;

        public OpItemClickEvent(BeforeItemClickEvent evt) {
            this.id = evt.getSource().toString();
            this.subSourceKey = evt.getItemKey();
            this.isCanceled = evt.isCancel();
        }

        public OpItemClickEvent(ItemClickEvent evt) {
            this.id = evt.getSource().toString();
            this.subSourceKey = evt.getItemKey();
            // Item click events have no cancel flag here, so they are treated as not cancelled.
            this.isCanceled = false;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getSubSourceKey() {
            return subSourceKey;
        }

        @Override
        public boolean isCanceled() {
            return isCanceled;
        }
    }


    public PluginItemClickProxy(IWatchableItemClickPlugin plugin) {
        this.sourcePlugin = plugin;
    }

    @Override
    public IWatchableItemClickPlugin getWatchInstance() {
        return this.sourcePlugin;
    }

    @Override
    public boolean isMonitor(OpItemClickEvent eventMeta) {
        // Only the model-level check runs here, unlike the click proxy, which first checks the
        // event itself. A false result skips logging and writes an info line.
        boolean isCare = OpLogHelper.checkModelEnable(getWatchInstance().getCurModelNumber(), getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey());
        if (!isCare) {
            LOG.info(String.format("ignore op_log_event: %s[%s]", getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey()));
        }
        return isCare;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        OpItemClickEvent opItemClickEvent = new OpItemClickEvent(evt);
        boolean isMonitor = isMonitor(opItemClickEvent);
        if (isMonitor) {
            // The category lookup happens only for monitored items.
            int opCategory = OpLogHelper.getOpCategory(getWatchInstance().getSourceKey(), opItemClickEvent.getSubSourceKey());
            OpLogJoinPoint.startBeforeEvent(this, opItemClickEvent, opCategory);
        }
        try {
            sourcePlugin.beforeItemClick(evt);
            if (isMonitor) {
                OpLogJoinPoint.endBeforeEvent(this, opItemClickEvent, null);
            }
        } catch (Exception e) {
            if (isMonitor) {
                OpLogJoinPoint.endBeforeEvent(this, opItemClickEvent, e);
            }
            // Rethrows after the log is closed, so the framework still sees the plugin's
            // exception.
            throw e;
        }
    }


    /**
     * itemClick and afterItemClick run inside one business phase. An exception from either marks
     * the log aborted, and afterItemClick is skipped if itemClick throws.
     */
    public void itemClick(ItemClickEvent evt) {
        OpItemClickEvent opItemClickEvent = new OpItemClickEvent(evt);
        boolean isMonitor = isMonitor(opItemClickEvent);
        if (isMonitor) {
            int opCategory = OpLogHelper.getOpCategory(getWatchInstance().getSourceKey(), opItemClickEvent.getSubSourceKey());
            OpLogJoinPoint.startEvent(this, opItemClickEvent, opCategory);
        }
        try {
            sourcePlugin.itemClick(evt);
            sourcePlugin.afterItemClick(evt);
            if (isMonitor) {
                OpLogJoinPoint.endEvent(this, opItemClickEvent, null);
            }
        } catch (Exception e) {
            if (isMonitor) {
                OpLogJoinPoint.endEvent(this, opItemClickEvent, e);
            }
            throw e;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PluginItemClickProxy)) {
            return false;
        }
        PluginItemClickProxy p = (PluginItemClickProxy) obj;
        // Proxies compare equal when their wrapped plugins do, matching hashCode, so one plugin
        // wrapped twice yields equal proxies.
        return sourcePlugin.equals(p.sourcePlugin);
    }

    @Override
    public int hashCode() {
        // Delegates to the plugin so equal proxies hash alike. A null plugin gives 0.
        return sourcePlugin == null ? 0 : sourcePlugin.hashCode();
    }
}
