// Stand-in for the host platform: the operation log, kept as rows of the platform's log entity (bos_log_operation), which the
// log lists show, and in memory, and written to standard error.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LocalLogService implements ILogService {
    private static final Log LOG = LogFactory.getLog("operation-log");

    private final List<AppLogInfo> entries = Collections.synchronizedList(new ArrayList<>());

    @Override
    public synchronized void addLog(AppLogInfo logInfo) {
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
        store(logInfo, entries.size());
        LOG.info("{}", logInfo);
    }

    /**
     * The entry as a row of bos_log_operation. The log keeps ids of its own (the entry's place in the log), as the host keeps
     * its log apart from the data. An entry that names no app is of its business object's app.
     */
    private static void store(AppLogInfo logInfo, long id) {
        String appId = logInfo.getBizAppID() == null || logInfo.getBizAppID().isEmpty()
                ? kd.bos.orm.PlatformMetaRows.appOf(logInfo.getBizObjID()) : logInfo.getBizAppID();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        row.set("id", id);
        kd.bos.entity.AppInfo app = appId == null ? null : kd.bos.entity.AppMetadataCache.getAppInfo(appId); // named by id or number
        row.set("bizapp", app == null ? null : BusinessDataServiceHelper.loadSingle(app.getId(), "bos_devportal_bizapp"));
        row.set("bizobj", logInfo.getBizObjID());
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        row.set("user", logInfo.getUserID());
        row.set("optime", logInfo.getOpTime());
        SaveServiceHelper.save(new DynamicObject[] { row });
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
