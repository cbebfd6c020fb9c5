// Stand-in for the host platform: the operation log, kept in memory and written to standard error.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalLogService implements ILogService {
    private static final Log LOG = LogFactory.getLog("operation-log");

    private final List<AppLogInfo> entries = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void addLog(AppLogInfo logInfo) {
        if (logInfo.getOpTime() == null) {
            logInfo.setOpTime(new Date());
        }
        if (logInfo.getBizObjID() == null || logInfo.getBizObjID().isEmpty()) {
            logInfo.setBizObjID(kd.bos.context.OperationContext.get().getFormId());
        }
        if (logInfo.getUserID() == null) {
            logInfo.setUserID(RequestContext.getOrCreate().getCurrUserId());
        }
        entries.add(logInfo);
        LOG.info("{}", logInfo);
    }

    @Override
    public void addBatchLog(List<AppLogInfo> logInfos) {
        for (AppLogInfo info : logInfos) {
            addLog(info);
        }
    }

    /** The entries logged so far, oldest first. */
    public List<AppLogInfo> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }
}
