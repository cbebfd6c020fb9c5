package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.Multimap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustOperationThreadHelper {

    public static Object createAdjustOperRecord(AdjustOperTypeEnum operType, long modelId, long scenarioId, long yearId, long periodId, int count) {
        // Stores a new progress record (bcm_adjustprogressentity) of the operation: model, scenario,
        // year, period, the number of items to process; status "0" while it runs. Returns the record.
        DynamicObject record = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(PROGRESS_ENTITY);
        record.set("operationtype", operType == null ? 0 : operType.getValue());
        record.set("model", modelId);
        record.set("scenario", scenarioId);
        record.set("year", yearId);
        record.set("period", periodId);
        record.set("count", count);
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

    private static final Map<String, kd.bos.threads.ThreadPool> POOLS = new java.util.concurrent.ConcurrentHashMap<>();

    private static kd.bos.threads.ThreadPool poolOf(String poolName) {
        return POOLS.computeIfAbsent(poolName, name -> kd.bos.threads.ThreadPools.newCachedThreadPool(name, 1, 4));
    }

    /**
     * Runs the work in the background under a new progress record of the operation for the model,
     * scenario, year and period of the dimension values; the record closes when the work ends.
     */
    /** The members an operation's progress record is kept under: model, scenario, year and period. */
    public static Map<String, Object> dimensionsOf(Object modelId, Object scenarioId, Object yearId, Object periodId) {
        Map<String, Object> dimensions = new java.util.HashMap<>(8);
        dimensions.put("model", modelId);
        dimensions.put("scenario", scenarioId);
        dimensions.put("year", yearId);
        dimensions.put("period", periodId);
        return dimensions;
    }

    public static void excuteInThread(AdjustOperTypeEnum operType, Map<String,Object> f7Map, Object runnable) {
        OperationRunable work = (OperationRunable) runnable;
        DynamicObject record = (DynamicObject) createAdjustOperRecord(operType, longOf(f7Map.get("model")), longOf(f7Map.get("scenario")),
                longOf(f7Map.get("year")), longOf(f7Map.get("period")), work.getCount());
        poolOf("bcm-adjustoperation").submit(() -> runWork(record, f7Map, work));
    }

    /**
     * Runs the work at once under a new progress record of the operation (as excuteInThread runs it in the
     * background) and returns the record, closed, with its counts and failure log.
     */
    public static DynamicObject excute(AdjustOperTypeEnum operType, Map<String,Object> f7Map, OperationRunable work) {
        DynamicObject record = (DynamicObject) createAdjustOperRecord(operType, longOf(f7Map.get("model")), longOf(f7Map.get("scenario")),
                longOf(f7Map.get("year")), longOf(f7Map.get("period")), work.getCount());
        runWork(record, f7Map, work);
        return record;
    }

    private static void runWork(DynamicObject record, Map<String,Object> f7Map, OperationRunable work) {
        AdjRecordLog log = new AdjRecordLog();
        log.loadRecord(record);
        try {
            work.run(f7Map, log);
        } catch (RuntimeException e) {
            log.addFailed(work.getCount() - record.getInt("successcount") - record.getInt("errorcount"), kd.fi.bcm.business.adjust.AdjustmentServiceHelper.toString_Adj(e));
        }
        log.endLog();
    }

    /**
     * Runs an operation's work in the background under its progress record: the result goes into the
     * record, or, when the work fails, all count items as failed; the record closes when the work ends.
     */
    static void runUnderRecord(String poolName, Object record, int count, java.util.function.Supplier<kd.bos.entity.operate.result.OperationResult> work) {
        poolOf(poolName).submit(() -> {
            AdjRecordLog log = new AdjRecordLog();
            log.loadRecord(record);
            try {
                log.addResult(work.get());
            } catch (RuntimeException e) {
                log.addFailed(count, kd.fi.bcm.business.adjust.AdjustmentServiceHelper.toString_Adj(e));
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

    /**
     * Shares adjustments to organisations in the background (a progress record of the share): each
     * adjustment gets, for each of its organisations, a copy of its own in the scenario, year and
     * period of the dimension values, placed at that organisation (AdjustSkipOrgCopyOperaiton: converted
     * into its currency, the rate differences on the change type the custom data hands on), in the
     * source's status and whose entry source is shared;
     * the source keeps the organisation and the copy in its share entry (shareentry). With cover, an
     * earlier shared copy for the organisation is deleted first; without it, an organisation already
     * shared to is left as it is. An organisation whose copy fails is counted as failed, with its
     * message; the other organisations and adjustments are still shared.
     */
    public static void shareAdjustOperation(Map<String,Object> f7Map, boolean isCover, Multimap<Long,Long> adjustShareOrgIds, Map<String,Object> customData) {
        long modelId = longOf(f7Map.get("model"));
        long scenarioId = longOf(f7Map.get("scenario"));
        long yearId = longOf(f7Map.get("year"));
        long periodId = longOf(f7Map.get("period"));
        OperationRunable work = new OperationRunable() {
            @Override
            public int getCount() {
                return adjustShareOrgIds.size();
            }

            @Override
            public void run(Map<String, Object> dimensions, AdjRecordLog log) {
                for (Long adjustId : adjustShareOrgIds.keySet()) {
                    DynamicObject source = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(adjustId, "bcm_rptadjust");
                    kd.bos.dataentity.entity.DynamicObjectCollection shares = source.getDynamicObjectCollection("shareentry");
                    for (Long orgId : adjustShareOrgIds.get(adjustId)) {
                        DynamicObject shared = null;
                        for (DynamicObject share : shares) {
                            if (longOf(share.get("shareorg")) == orgId) {
                                shared = share;
                            }
                        }
                        if (shared != null && !isCover) {
                            log.addSuccess(1);
                            continue;
                        }
                        if (shared != null) {
                            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjustdata",
                                    new kd.bos.orm.query.QFilter("adjust", "=", longOf(shared.get("shareadjust"))).toArray());
                            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_rptadjust",
                                    new kd.bos.orm.query.QFilter("id", "=", longOf(shared.get("shareadjust"))).toArray());
                            shares.remove(shared);
                        }
                        kd.fi.bcm.business.adjust.model.AdjustCopySetParam target = new kd.fi.bcm.business.adjust.model.AdjustCopySetParam();
                        target.setTarScene(scenarioId);
                        target.setTarYear(yearId);
                        target.setTarPeriod(periodId);
                        target.setTarOrg(orgId);
                        AdjustCopyOperation copy = new AdjustSkipOrgCopyOperaiton(modelId, java.util.Collections.singletonList(adjustId), target,
                                longOf(customData.get("changeType"))) {
                            @Override
                            protected void placeCopy(DynamicObject copied) {
                                super.placeCopy(copied);
                                if ("bcm_rptadjust".equals(copied.getDataEntityType().getName())) {
                                    copied.set("status", source.getString("status"));
                                    copied.set("entrysource", kd.fi.bcm.common.enums.ElimHeaderSourceEnum.SHARE.getValue());
                                }
                            }
                        };
                        try {
                            copy.excute();
                        } catch (RuntimeException e) {
                            // a copy that fails (e.g. no rate for the organisation's currency) is counted as failed; the others go on
                            log.addFailed(1, kd.fi.bcm.business.adjust.AdjustmentServiceHelper.toString_Adj(e));
                            continue;
                        }
                        Long copyId = copy.getSrc2tarAdjustIdMap().get(adjustId);
                        DynamicObject share = shares.addNew();
                        share.set("shareorg", orgId);
                        share.set("shareadjust", copyId);
                        log.addSuccess(1);
                    }
                    source.set("allshareorg", joinOrgNumbers(modelId, shares));
                    kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{source});
                }
            }
        };
        excuteInThread(AdjustOperTypeEnum.SHAREOPERATION, f7Map, work);
    }

    /** The numbers of the organisations shared to, as the list's column shows them. */
    private static String joinOrgNumbers(long modelId, kd.bos.dataentity.entity.DynamicObjectCollection shares) {
        java.util.StringJoiner numbers = new java.util.StringJoiner(",");
        for (DynamicObject share : shares) {
            numbers.add(kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, longOf(share.get("shareorg"))).getNumber());
        }
        return numbers.toString();
    }

    public static void showDetailLogForm(IFormView view, Long recordId) {
        // Shows the failure log of the progress record (no separate detail form exists here).
        DynamicObject record = getAdjLogFromCache(recordId);
        if (view == null || record == null) {
            return;
        }
        String log = record.getString("failedlog");
        if (log == null || log.trim().isEmpty()) {
            view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("没有失败日志。", "AdjustOperationThreadHelper_0", "fi-bcm-business"));
            return;
        }
        view.showMessage(kd.bos.dataentity.resource.ResManager.loadKDString("失败日志", "AdjustOperationThreadHelper_1", "fi-bcm-business"),
                log, kd.bos.form.MessageTypes.Default);
    }
}
