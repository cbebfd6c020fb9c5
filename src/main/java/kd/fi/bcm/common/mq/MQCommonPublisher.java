package kd.fi.bcm.common.mq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.oplog.OpLogs;

/**
 * Hands finished records to their consumers. The operation log records go to the application's log.
 */
public class MQCommonPublisher {

    private static final Log LOG = LogFactory.getLog(MQCommonPublisher.class);

    private MQCommonPublisher() {
    }

    public static void publishOpEventLog(OpLogs.OpEventLog eventLog) {
        LOG.info(String.format("op_log_event %s: user=%s app=%s model=%s source=%s[%s] category=%s status=%s cost=%sms%s",
            eventLog.getId(), eventLog.getUserName(), eventLog.getAppId(), eventLog.getModelNumber(),
            eventLog.getSourceKey(), eventLog.getSubSourceKey(), eventLog.getOpCategory(), eventLog.getStatus(),
            eventLog.getCostTime(), eventLog.getErrMsg() == null ? "" : " error=" + eventLog.getErrMsg()));
    }
}
