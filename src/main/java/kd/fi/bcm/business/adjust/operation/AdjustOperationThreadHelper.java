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

    /**
     * Runs the work in the background under a new progress record of the operation for the model,
     * scenario, year and period of the dimension values; the record closes when the work ends.
     */
    public static void excuteInThread(AdjustOperTypeEnum operType, Map<String,Object> f7Map, Object runnable) {
        OperationRunable work = (OperationRunable) runnable;
        DynamicObject record = (DynamicObject) createAdjustOperRecord(operType, longOf(f7Map.get("model")), longOf(f7Map.get("scenario")),
                longOf(f7Map.get("year")), longOf(f7Map.get("period")), work.getCount());
        kd.bos.threads.ThreadPools.newCachedThreadPool("bcm-adjustoperation", 1, 4).submit(() -> {
            AdjRecordLog log = new AdjRecordLog();
            log.loadRecord(record);
            try {
                work.run(f7Map, log);
            } catch (RuntimeException e) {
                log.addFailed(0, kd.fi.bcm.business.adjust.AdjustmentServiceHelper.toString_Adj(e));
            }
            log.endLog();
        });
    }

    private static long longOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public static DynamicObject getAdjLogFromCache(Long recordId) {
        // The stored progress record with the id (read afresh: no separate cache is kept here).
        return recordId == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(recordId, PROGRESS_ENTITY);
    }

    /** Opens the progress page of the operation (bcm_adjustoperprogress) on the model, scenario, year and period of the dimension values. */
    public static void openAdjustOperLog(IFormView view, AdjustOperTypeEnum operType, Map<String,Object> f7Map, CloseCallBack closeCallBack) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("bcm_adjustoperprogress");
        parameter.setCustomParam("KEY_MODEL_ID", longOf(f7Map.get("model")));
        parameter.setCustomParam("scenario", longOf(f7Map.get("scenario")));
        parameter.setCustomParam("year", longOf(f7Map.get("year")));
        parameter.setCustomParam("period", longOf(f7Map.get("period")));
        parameter.setCustomParam("operationtype", String.valueOf(operType.getValue()));
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(parameter);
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
