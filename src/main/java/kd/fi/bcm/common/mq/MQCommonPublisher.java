package kd.fi.bcm.common.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.oplog.OpLogs;

/**
 * Hands finished records to their consumers. The operation log records go to the application's log and are kept for the key transaction log search.
 */
public class MQCommonPublisher {

    private static final Log LOG = LogFactory.getLog(MQCommonPublisher.class);
    /** The kept operation records that the key transaction log search reads (chosen: no caller names the consumer's store). */
    public static final String TRANSACTION_LOG = "bcm_transactionlog";

    private MQCommonPublisher() {
    }

    public static void publishOpEventLog(OpLogs.OpEventLog eventLog) {
        LOG.info(String.format("op_log_event %s: user=%s app=%s model=%s source=%s[%s] category=%s status=%s cost=%sms%s",
            eventLog.getId(), eventLog.getUserName(), eventLog.getAppId(), eventLog.getModelNumber(),
            eventLog.getSourceKey(), eventLog.getSubSourceKey(), eventLog.getOpCategory(), eventLog.getStatus(),
            eventLog.getCostTime(), eventLog.getErrMsg() == null ? "" : " error=" + eventLog.getErrMsg()));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TRANSACTION_LOG);
        row.set("eventid", eventLog.getId());
        row.set("modelnumber", eventLog.getModelNumber());
        row.set("userid", eventLog.getUserId());
        row.set("ip", eventLog.getClientIp());
        row.set("opcategory", eventLog.getOpCategory());
        row.set("subsourcekey", eventLog.getSubSourceKey());
        row.set("status", eventLog.getStatus().name());
        row.set("begintime", eventLog.getStartTime());
        row.set("endtime", eventLog.getEndTime());
        row.set("costtime", eventLog.getCostTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
