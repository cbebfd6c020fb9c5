/*
 * Wraps a watched click plugin as a ClickListener and logs its clicks. For each beforeClick or
 * click it builds an event wrapper and asks isMonitor whether logging is enabled. For monitored
 * clicks it opens the log phase through OpLogJoinPoint, runs the plugin, then closes the phase
 * with the thrown exception or null and rethrows. Clicks that are not monitored only run the
 * plugin.
 */
package kd.fi.bcm.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.auditlog.OpLogHelper;
import kd.fi.bcm.common.oplog.IBcmEventProxy;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;
import kd.fi.bcm.common.oplog.IWatchableEvent;

public class PluginClickProxy implements IBcmEventProxy<PluginClickProxy.OpClickEvent>, ClickListener {
    private static final Log LOG = LogFactory.getLog(PluginClickProxy.class);
    private final IWatchableClickPlugin sourcePlugin;

    /**
     * Copies the id, control key and cancel flag when built. The id is the source's toString,
     * which OpLogJoinPoint uses to pair start and end calls. The source must be a Control or the
     * cast throws.
     */
    public static class OpClickEvent implements IWatchableEvent {
        private String id;
        private String subSourceKey;
        private boolean isCanceled;

        public OpClickEvent(BeforeClickEvent evt) {
            this.id = evt.getSource().toString();
            this.subSourceKey = ((Control) evt.getSource()).getKey();
            this.isCanceled = evt.isCancel();
        }

        public OpClickEvent(EventObject evt) {
            this.id = evt.getSource().toString();
            this.subSourceKey = ((Control) evt.getSource()).getKey();
            // A plain click event carries no cancel flag, so it never counts as cancelled.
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


    public PluginClickProxy(IWatchableClickPlugin plugin) {
        this.sourcePlugin = plugin;
    }

    @Override
    public IWatchableClickPlugin getWatchInstance() {
        return this.sourcePlugin;
    }

    @Override
    public boolean isMonitor(OpClickEvent eventMeta) {
        // The model check runs only when the event check passes. If either check fails, logging is
        // skipped and an info line is written.
        boolean isCare = OpLogHelper.checkEventEnable(getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey());
        if (isCare) {
            isCare = OpLogHelper.checkModelEnable(getWatchInstance().getCurModelNumber(), getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey());
        }
        if (!isCare) {
            LOG.info(String.format("ignore op_log_event: %s[%s]", getWatchInstance().getSourceKey(), eventMeta.getSubSourceKey()));
        }
        return isCare;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        OpClickEvent opClickEvent = new OpClickEvent(evt);
        boolean isMonitor = isMonitor(opClickEvent);
        if (isMonitor) {
            // The category is read only for monitored clicks, since only they open a log.
            int opCategory = OpLogHelper.getOpCategory(getWatchInstance().getSourceKey(), opClickEvent.getSubSourceKey());
            OpLogJoinPoint.startBeforeEvent(this, opClickEvent, opCategory);
        }
        try {
            sourcePlugin.beforeClick(evt);
            if (isMonitor) {
                // Because this close sits inside try, a failure in endBeforeEvent itself lands in
                // the catch and calls it again with that exception.
                OpLogJoinPoint.endBeforeEvent(this, opClickEvent, null);
            }
        } catch (Exception e) {
            if (isMonitor) {
                OpLogJoinPoint.endBeforeEvent(this, opClickEvent, e);
            }
            throw e;
        }
    }

    @Override
    public void click(EventObject evt) {
        OpClickEvent opClickEvent = new OpClickEvent(evt);
        boolean isMonitor = isMonitor(opClickEvent);
        if (isMonitor) {
            int opCategory = OpLogHelper.getOpCategory(getWatchInstance().getSourceKey(), opClickEvent.getSubSourceKey());
            OpLogJoinPoint.startEvent(this, opClickEvent, opCategory);
        }
        try {
            sourcePlugin.click(evt);
            if (isMonitor) {
                OpLogJoinPoint.endEvent(this, opClickEvent, null);
            }
        } catch (Exception e) {
            if (isMonitor) {
                OpLogJoinPoint.endEvent(this, opClickEvent, e);
            }
            throw e;
        }
    }

}
