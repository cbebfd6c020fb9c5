package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Writes the application's operation log through the platform log service. Each entry carries the
 * current user, org and time, the operation name, the business object (form or entity number) and
 * the description; when a model is given the description starts with the model's number.
 */
public class OperationLogUtil {

    private static final String CLIENT_EPM = "EPM";

    /** An entry with user, org, time and client of the current request filled in. */
    public static AppLogInfo buildLogInfo() {
        AppLogInfo logInfo = new AppLogInfo();
        RequestContext rc = RequestContext.getOrCreate();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        return logInfo;
    }

    public static AppLogInfo buildLogInfo(String opName, String opDescription, long modelId, String bizEntityNumber) {
        return buildLogInfo(buildLogInfo(), opName, opDescription, Long.valueOf(modelId), bizEntityNumber);
    }

    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        return buildLogInfo(buildLogInfo(), opName, opDescription, modelId, bizEntityNumber);
    }

    /** Fills operation, description (with the model's number in front) and business object into logInfo. */
    public static AppLogInfo buildLogInfo(AppLogInfo logInfo, String opName, String opDescription, Long modelId,
            String bizEntityNumber) {
        logInfo.setOpName(opName);
        logInfo.setOpDescription(withModel(modelId, opDescription));
        logInfo.setBizObjID(bizEntityNumber);
        if (logInfo.getOpTime() == null) {
            logInfo.setOpTime(new Date());
        }
        return logInfo;
    }

    private static String withModel(Long modelId, String opDescription) {
        if (modelId == null || modelId.longValue() == 0L) {
            return opDescription;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        if (modelNumber == null || modelNumber.isEmpty()) {
            return opDescription;
        }
        return modelNumber + ": " + opDescription;
    }

    public static void writeOperationLog(AppLogInfo logInfo) {
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }

    public static void writeOperationLog(String opName, String opDescription, long modelId, String bizEntityNumber) {
        writeOperationLog(buildLogInfo(opName, opDescription, modelId, bizEntityNumber));
    }

    public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        writeOperationLog(buildLogInfo(opName, opDescription, modelId, bizEntityNumber));
    }

    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, long modelId,
            String bizEntityNumber) {
        batchWriteOperationLog(opName, opDescriptions, Long.valueOf(modelId), bizEntityNumber, false);
    }

    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,
            String bizEntityNumber) {
        batchWriteOperationLog(opName, opDescriptions, modelId, bizEntityNumber, false);
    }

    /** One entry per description; isEPM marks entries as coming from the EPM client. */
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,
            String bizEntityNumber, boolean isEPM) {
        if (opDescriptions == null || opDescriptions.isEmpty()) {
            return;
        }
        List<AppLogInfo> infos = new ArrayList<>(opDescriptions.size());
        for (String description : opDescriptions) {
            AppLogInfo info = buildLogInfo(opName, description, modelId, bizEntityNumber);
            if (isEPM) {
                info.setClientType(CLIENT_EPM);
            }
            infos.add(info);
        }
        ServiceFactory.getService(ILogService.class).addBatchLog(infos);
    }

    /** Log entry of an operation done on the given form: the form is the business object. */
    public static void writeOperationLog(IFormView view, String opName, String opDescription, long modelId) {
        writeOperationLog(view, opName, opDescription, Long.valueOf(modelId));
    }

    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
        AppLogInfo info = buildLogInfo(opName, opDescription, modelId, view.getEntityId());
        info.setBizAppID(appId(view));
        writeOperationLog(info);
    }

    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, long modelId) {
        batchWriteOperationLog(view, opName, opDescriptions, Long.valueOf(modelId));
    }

    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
        if (opDescriptions == null || opDescriptions.isEmpty()) {
            return;
        }
        List<AppLogInfo> infos = new ArrayList<>(opDescriptions.size());
        for (String description : opDescriptions) {
            AppLogInfo info = buildLogInfo(opName, description, modelId, view.getEntityId());
            info.setBizAppID(appId(view));
            infos.add(info);
        }
        ServiceFactory.getService(ILogService.class).addBatchLog(infos);
    }

    private static String appId(IFormView view) {
        return view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
    }

    /**
     * Logs, after a configuration form was saved, every row whose "isshow" flag differs from the
     * value the form kept in the page cache under the row's preset name and the page id when it
     * was bound. The row is named by its preset name, or by its display name ("showname") when
     * byPresetName is false and the row has one.
     */
    public static void writeConfigLog(DynamicObjectCollection entry, IPageCache pageCache, IFormView view,
            long modelId, boolean byPresetName) {
        if (entry == null || entry.isEmpty()) {
            return;
        }
        String pageId = view.getPageId();
        List<String> descriptions = new ArrayList<>();
        for (DynamicObject row : entry) {
            String presetName = row.getString("presetname");
            String before = pageCache.get(presetName + pageId);
            String now = row.getString("isshow");
            if (before == null || before.equals(now)) {
                continue;
            }
            String name = presetName;
            if (!byPresetName && row.getDynamicObjectType().getProperty("showname") != null
                    && row.getString("showname") != null && !row.getString("showname").isEmpty()) {
                name = row.getString("showname");
            }
            boolean shown = "true".equalsIgnoreCase(now) || "1".equals(now);
            descriptions.add(String.format(shown
                    ? ResManager.loadKDString("%s 已启用。", "OperationLogUtil_1", "fi-bcm-business")
                    : ResManager.loadKDString("%s 已禁用。", "OperationLogUtil_2", "fi-bcm-business"), name));
            pageCache.put(presetName + pageId, now);
        }
        String entityNumber = view.getEntityId();
        batchWriteOperationLog(ResManager.loadKDString("保存", "OperationLogUtil_0", "fi-bcm-business"), descriptions,
                Long.valueOf(modelId), entityNumber, false);
    }
}
