package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Multimap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustOperationThreadHelper {

    public static Object createAdjustOperRecord(AdjustOperTypeEnum arg0, long arg1, long arg2, long arg3, long arg4, int arg5) {
        // Stores a new progress record (bcm_adjustprogressentity) of the operation: model, scenario,
        // year, period, the number of items to process; status "0" while it runs. Returns the record.
        DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PROGRESS_ENTITY);
        record.set("operationtype", arg0 == null ? 0 : arg0.getValue());
        record.set("model", arg1);
        record.set("scenario", arg2);
        record.set("year", arg3);
        record.set("period", arg4);
        record.set("count", arg5);
        record.set("successcount", 0);
        record.set("errorcount", 0);
        record.set("status", "0");
        String userId = kd.bos.context.RequestContext.getOrCreate().getUserId();
        if (userId != null && !userId.trim().isEmpty()) {
            record.set("userid", Long.parseLong(userId.trim()));
        }
        record.set("begintime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    static final String PROGRESS_ENTITY = "bcm_adjustprogressentity";

    public static void excuteInThread(AdjustOperTypeEnum arg0, Map<String,Object> arg1, Object arg2) {
        // TODO behaviour
    }

    public static DynamicObject getAdjLogFromCache(Long arg0) {
        // The stored progress record with the id (read afresh: no separate cache is kept here).
        return arg0 == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(arg0, PROGRESS_ENTITY);
    }

    public static void openAdjustOperLog(IFormView arg0, AdjustOperTypeEnum arg1, Map<String,Object> arg2, CloseCallBack arg3) {
        // TODO behaviour
    }

    public static void shareAdjustOperation(Map<String,Object> arg0, boolean arg1, Multimap<Long,Long> arg2, Map<String,Object> arg3) {
        // TODO behaviour
    }

    public static void showDetailLogForm(IFormView arg0, Long arg1) {
        // Shows the failure log of the progress record (no separate detail form exists here).
        DynamicObject record = getAdjLogFromCache(arg1);
        if (arg0 == null || record == null) {
            return;
        }
        String log = record.getString("failedlog");
        if (log == null || log.trim().isEmpty()) {
            arg0.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("没有失败日志。", "AdjustOperationThreadHelper_0", "fi-bcm-business"));
            return;
        }
        arg0.showMessage(kd.bos.dataentity.resource.ResManager.loadKDString("失败日志", "AdjustOperationThreadHelper_1", "fi-bcm-business"),
                log, kd.bos.form.MessageTypes.Default);
    }
}
