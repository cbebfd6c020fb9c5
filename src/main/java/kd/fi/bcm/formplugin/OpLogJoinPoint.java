/*
 * Records operation logs for watched plugin events and publishes each log when its event ends. A
 * proxy calls startBeforeEvent and endBeforeEvent around a validation step, and startEvent and
 * endEvent around the business step. Each start appends a phase to the event's log, and each end
 * closes the last phase. Between calls the logs live in a static map keyed by event id, so the
 * start and end calls for one event must share that id. A log leaves the map only when it is
 * published on cancel, abort or finish.
 */
package kd.fi.bcm.formplugin;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.oplog.IBcmEventProxy;
import kd.fi.bcm.common.oplog.IWatchableEvent;
import kd.fi.bcm.common.oplog.IWatchableInstance;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class OpLogJoinPoint {
    //正处于执行之中的事件日志
    private static final Map<String, OpLogs.OpEventLog> UNDER_EVENTS = Collections.synchronizedMap(new LinkedHashMap<String, OpLogs.OpEventLog>(100, 0.75f, false));

    /**
     * Always builds a fresh log with one validator phase, replacing any entry already stored under
     * this id.
     */
    public static void startBeforeEvent(IBcmEventProxy eventProxy, IWatchableEvent evt, int opCategory) {
        String eventId = evt.getId();
        OpLogs.OpEventLog eventLog = createLogByStart(eventProxy, evt, opCategory);
        eventLog.getPhases().add(createPhaseLog(eventProxy.getWatchInstance().getClass().getName(), true));
        UNDER_EVENTS.put(eventId, eventLog);
    }

    public static void endBeforeEvent(IBcmEventProxy eventProxy, IWatchableEvent evt, Throwable e) {
        String eventId = evt.getId();
        // Without a log from an earlier start there is nothing to close, so the call does nothing.
        if (!UNDER_EVENTS.containsKey(eventId)) {
            return;
        }
        OpLogs.OpEventLog eventLog = UNDER_EVENTS.get(eventId);
        if (evt.isCanceled() || Objects.nonNull(e)) {
            if (evt.isCanceled()) {
                eventLog.setStatus(OpLogs.OpStatus.CANCEL);
            } else {
                eventLog.setStatus(OpLogs.OpStatus.ABORT);
                eventLog.setErrMsg(ThrowableHelper.toString(e));
            }
        } else {
            // On success the log's status is left as it was, and only the validator is counted as
            // done.
            eventLog.doneOneValidate(eventProxy.getWatchInstance().getClass());
        }
        eventLog.setEndTime(new Date());
        // Closes the phase that the matching start appended, which must be the last one in the
        // list.
        finishPhaseLog(eventLog.getPhases().get(eventLog.getPhases().size() - 1), eventLog.getStatus());

        // A cancelled or failed validation ends the whole event, so the log is published now.
        // Otherwise it stays in the map for the business step.
        if (OpLogs.OpStatus.CANCEL == eventLog.getStatus() || OpLogs.OpStatus.ABORT == eventLog.getStatus()) {
            postFinishEvent(eventId);
        }
    }

    public static void startEvent(IBcmEventProxy eventProxy, IWatchableEvent evt, int opCategory) {
        String eventId = evt.getId();
        // Reuses the log that a passed validation left behind, so both steps land in one record. A
        // new log is created only when no before step is pending.
        if (Objects.isNull(UNDER_EVENTS.get(eventId))) {
            UNDER_EVENTS.put(eventId, createLogByStart(eventProxy, evt, opCategory));
        }
        OpLogs.OpEventLog eventLog = UNDER_EVENTS.get(eventId);
        eventLog.getPhases().add(createPhaseLog(eventProxy.getWatchInstance().getClass().getName(), false));
    }

    public static void endEvent(IBcmEventProxy eventProxy, IWatchableEvent evt, Throwable e) {
        String eventId = evt.getId();
        if (!UNDER_EVENTS.containsKey(eventId)) {
            return;
        }
        OpLogs.OpEventLog eventLog = UNDER_EVENTS.get(eventId);
        if (evt.isCanceled() || Objects.nonNull(e)) {
            if (evt.isCanceled()) {
                eventLog.setStatus(OpLogs.OpStatus.CANCEL);
            } else {
                eventLog.setStatus(OpLogs.OpStatus.ABORT);
                eventLog.setErrMsg(ThrowableHelper.toString(e));
            }
        } else {
            eventLog.setStatus(OpLogs.OpStatus.DONE);
        }
        eventLog.setEndTime(new Date());
        // Counts this business phase before the isFinished check. The log is published once it
        // reports itself finished, or at once on cancel or abort.
        eventLog.doneOneBiz();
        finishPhaseLog(eventLog.getPhases().get(eventLog.getPhases().size() - 1), eventLog.getStatus());
        if (eventLog.isFinished() || OpLogs.OpStatus.CANCEL == eventLog.getStatus() || OpLogs.OpStatus.ABORT == eventLog.getStatus()) {
            postFinishEvent(eventId);
        }
    }

    private static OpLogs.EventPhaseLog createPhaseLog(String pluginClazz, boolean isValidator) {
        OpLogs.EventPhaseLog phaseLog = new OpLogs.EventPhaseLog(new Date());
        phaseLog.setPluginClass(pluginClazz);
        phaseLog.setIsValidator(isValidator);
        return phaseLog;
    }

    private static void finishPhaseLog(OpLogs.EventPhaseLog phaseLog, OpLogs.OpStatus opStatus) {
        if (phaseLog == null) {
            throw new KDBizException("param eventlog is null");
        }
        phaseLog.setStatus(opStatus);
        phaseLog.setEndTime(new Date());
    }

    private static OpLogs.OpEventLog createLogByStart(IBcmEventProxy eventProxy, IWatchableEvent evt, int opCategory) {
        OpLogs.OpEventLog eventLog = new OpLogs.OpEventLog(GlobalIdUtil.genStringId(), eventProxy.getClass().getSimpleName(), new Date(), RequestContext.get());
        IWatchableInstance watchableInstance = eventProxy.getWatchInstance();
        eventLog.setAppId(watchableInstance.getBizAppId());
        eventLog.setModelNumber(watchableInstance.getCurModelNumber());
        eventLog.setSourceKey(watchableInstance.getSourceKey());
        eventLog.setSubSourceKey(getOpName(eventProxy, evt));
        eventLog.setOpCategory(opCategory);
        return eventLog;
    }

    private static String getOpName(IBcmEventProxy eventProxy, IWatchableEvent evt) {
        IWatchableInstance watchableInstance = eventProxy.getWatchInstance();
        // Looks up one management record with billstatus C and enable 1 for this source key and
        // sub-source key. Its desc becomes the log's sub-source key.
        QFilter qf = new QFilter("billstatus", "=", "C");
        qf.and("enable", "=", "1");
        qf.and("sourcekey", "=", watchableInstance.getSourceKey());
        qf.and("subsourcekey", "=", evt.getSubSourceKey());
        DynamicObject data = QueryServiceHelper.queryOne("bcm_oplog_management", "desc", new QFilter[]{qf});
        return data.getString("desc");
    }

    private static void postFinishEvent(String eventId) {
        if (!UNDER_EVENTS.containsKey(eventId)) {
            return;
        }
        // The log is removed before publishing, so it is already out of the map even if publishing
        // throws.
        OpLogs.OpEventLog eventLog = UNDER_EVENTS.remove(eventId);
        MQCommonPublisher.publishOpEventLog(eventLog);
    }
}
