package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Copies adjustments (bcm_rptadjust) with their entry rows (bcm_rptadjustdata) into a scenario, year
 * and period of the model: each copy is a new adjustment, temporarily saved, under a new number.
 */
public class AdjustCopyOperation {
    private static final ThreadPool COPY_POOL = ThreadPools.newCachedThreadPool("bcm-adjustcopy", 1, 4);
    private AdjRecordLog adjLog = new AdjRecordLog();
    private OperationResult operationResult;
    private Map<Long,Long> src2tarAdjustIdMap;
    protected long modelId;
    protected long scenarioId;
    protected long yearId;
    protected long periodId;
    protected List<Long> adjustIds;
    /** Whether the model's cross-year carry schemes apply to the copy (bcm_annualaccount). */
    protected boolean excuteLossScheme;

    protected AdjustCopyOperation() {
    }

    public AdjustCopyOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds, boolean excuteLossScheme) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.adjustIds = adjustIds == null ? new ArrayList<>(0) : new ArrayList<>(adjustIds);
        this.excuteLossScheme = excuteLossScheme;
    }

    /** Copies in the background under a progress record of the copy. */
    public void asynexcute() {
        adjLog.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(operType(), modelId, scenarioId, yearId, periodId,
                adjustIds.size()));
        COPY_POOL.submit(() -> {
            try {
                excute();
            } catch (RuntimeException e) {
                adjLog.addFailed(adjustIds.size(), AdjustmentServiceHelper.toString_Adj(e));
            }
            adjLog.endLog();
        });
    }

    public void excute() {
        operationResult = new OperationResult();
        operationResult.setBillCount(adjustIds.size());
        src2tarAdjustIdMap = new HashMap<>(adjustIds.size() * 2);
        DynamicObject[] sources = BusinessDataServiceHelper.load("bcm_rptadjust", "*", new QFilter("id", "in", adjustIds).toArray());
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = new Date();
        for (DynamicObject source : sources) {
            DynamicObject copy = AdjustOperationHelper.copyDynamicObject(source, false);
            copy.set("id", null);
            // The source's sheet snapshot holds the source's row ids, which the copy's save would take over: without it the copy's
            // entry page builds its sheet from the copy's own rows, as for an imported adjustment.
            copy.set("spreadjson", null);
            copy.set("data", null);
            // A copy holds none of its source's shares: sharing it makes copies of its own.
            copy.getDynamicObjectCollection("shareentry").clear();
            copy.set("allshareorg", null);
            copy.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            copy.set("creator", userId);
            copy.set("createtime", now);
            copy.set("modifier", userId);
            copy.set("modifytime", now);
            for (String field : new String[]{"submitter", "submittime", "reviewer", "reviewtime", "ratifier", "ratifytime", "callbacker",
                    "callbacktime", "cancelsubmitter", "cancelsubmittime"}) {
                copy.set(field, null);
            }
            placeCopy(copy);
            copy.set("number", AdjustOperationHelper.batchGetNumbers("bcm_rptadjust", java.util.Collections.singletonList(copy)).get(0));
            if (copy.getString("number") == null || AdjustmentServiceHelper.newAdjustNumberIsExist(copy.get("model"), copy.get("year"),
                    copy.get("scenario"), copy.get("period"), copy.getString("number"))) {
                copy.set("number", source.getString("number") + "-" + System.currentTimeMillis() % 100000);
            }
            SaveServiceHelper.save(new DynamicObject[]{copy});
            long copyId = copy.getLong("id");
            List<DynamicObject> rows = new ArrayList<>(16);
            for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new QFilter("adjust", "=", source.getPkValue()).toArray())) {
                DynamicObject rowCopy = AdjustOperationHelper.copyDynamicObject(row, false);
                rowCopy.set("id", null);
                rowCopy.set("adjust", copyId);
                placeCopy(rowCopy);
                rows.add(rowCopy);
            }
            if (!rows.isEmpty()) {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
            src2tarAdjustIdMap.put(source.getLong("id"), copyId);
            operationResult.addSuccessPkId(copyId);
            adjLog.addSuccess(1);
        }
        for (Long id : adjustIds) {
            if (!src2tarAdjustIdMap.containsKey(id)) {
                OperateErrorInfo error = new OperateErrorInfo(operType().getOperation(), ErrorLevel.Error, id);
                error.setMessage(String.format(ResManager.loadKDString("分录%s不存在或已被删除。", "AdjustFlowOperation_0", "fi-bcm-business"), id));
                operationResult.addErrorInfo(error);
                adjLog.addFailed(1, error.getMessage());
            }
        }
        operationResult.setSuccess(operationResult.getAllErrorInfo().isEmpty());
    }

    /** The operation the progress record and errors name. */
    protected AdjustOperTypeEnum operType() {
        return AdjustOperTypeEnum.COPYOPERATION;
    }

    /**
     * Puts a copied adjustment or entry row into the target scenario, year and period; an adjustment's common members of those
     * dimensions too, which its entry page shows and saves it under.
     */
    protected void placeCopy(DynamicObject copy) {
        if (copy.getDataEntityType().getProperty("commembentry") != null) {
            long[][] moves = {{AdjustOperationHelper.memberIdOf(copy.get("scenario")), scenarioId}, {AdjustOperationHelper.memberIdOf(copy.get("year")), yearId},
                    {AdjustOperationHelper.memberIdOf(copy.get("period")), periodId}};
            for (DynamicObject common : copy.getDynamicObjectCollection("commembentry")) {
                for (long[] move : moves) {
                    if (common.getLong("commembid") == move[0]) {
                        common.set("commembid", move[1]);
                    }
                }
            }
        }
        copy.set("scenario", scenarioId);
        copy.set("year", yearId);
        copy.set("period", periodId);
    }

    public AdjRecordLog getAdjLog() {
        return adjLog;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public Map<Long,Long> getSrc2tarAdjustIdMap() {
        return src2tarAdjustIdMap;
    }
}
