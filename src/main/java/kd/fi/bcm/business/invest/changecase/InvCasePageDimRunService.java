package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

public class InvCasePageDimRunService {
    /** The log rows of change-case runs and recalls. */
    private static final String LOG_ENTITY = "bcm_invcasehandlelog";

    private final ExecuteContext context;
    /** The reason of the last failed check, for the log row of the record checked. */
    private String lastReason;

    public InvCasePageDimRunService(ExecuteContext context) {
        this.context = context;
    }

    /**
     * Checks each selected page-dimension record with its change case by the checker (which adds the
     * reasons of failures to set); returns the log rows.
     * A record that fails (or whose case is gone) leaves pair.p1 and gets a failed log row; the others
     * get a log row in success status, which the run may still turn into a failure.
     */
    public List<DynamicObject> verifyChangeCase(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> pair, Set<String> set, BiPredicate<DynamicObject, DynamicObject> value) {
        List<DynamicObject> logs = new ArrayList<>(pair.p1.size());
        Iterator<Map.Entry<Long, DynamicObject>> it = pair.p1.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DynamicObject> e = it.next();
            DynamicObject dim = e.getValue();
            Long caseId = refId(dim.get("case"));
            DynamicObject caseObject = caseId == null ? null : pair.p2.get(caseId);
            DynamicObject log = newLog(dim, caseId);
            lastReason = null;
            boolean ok;
            if (caseObject == null) {
                lastReason = ResManager.loadKDString("变动方案不存在。", "InvCasePageDimRunService_0", "fi-bcm-business", new Object[0]);
                set.add(lastReason);
                ok = false;
            } else {
                ok = value.test(dim, caseObject);
            }
            if (!ok) {
                log.set("status", InvCaseHandleRunStatusEnum.FAIL.getIndex());
                log.set("reason", lastReason);
                it.remove();
            }
            logs.add(log);
        }
        return logs;
    }

    /** Whether the page-dimension record may be run with the change case; a failure adds its reason to dealInfo. */
    public boolean executeCheck(Set<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        if (!CHKFormulaStatusEnum.enable.getIndex().equals(caseObject.getString("status"))) {
            return fail(dealInfo, String.format(ResManager.loadKDString("变动方案“%s”未启用，不能执行。", "InvCasePageDimRunService_1",
                    "fi-bcm-business", new Object[0]), caseObject.getString("number")));
        }
        if (InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            return fail(dealInfo, ResManager.loadKDString("记录已成功执行，请先撤回。", "InvCasePageDimRunService_2",
                    "fi-bcm-business", new Object[0]));
        }
        return true;
    }

    /** Whether the run of the change case on the page-dimension record may be recalled; a failure adds its reason to dealInfo. */
    public boolean recallCheck(Set<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        if (!InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            return fail(dealInfo, ResManager.loadKDString("记录未成功执行，不能撤回。", "InvCasePageDimRunService_3",
                    "fi-bcm-business", new Object[0]));
        }
        return true;
    }

    /** The page-dimension records that passed the check, to be run. */
    public List<DynamicObject> getPageDimRunLogDys(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList) {
        return new ArrayList<>(dimAndCase.p1.values());
    }

    /**
     * Runs the change cases on the checked records and saves the log rows.
     * Missing: the engine that moves the cube data by a change case's dimension mapping is not in this
     * repo, so each run is logged as failed and no record changes status.
     */
    public void doExecute(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList, List<DynamicObject> allPageDimRun) {
        failPassedLogs(logList, ResManager.loadKDString("变动方案数据处理引擎不可用，未执行。", "InvCasePageDimRunService_4",
                "fi-bcm-business", new Object[0]));
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /** The ids of the checked records whose runs are to be recalled. */
    public List<Long> getRecallPageDimIds(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList) {
        return new ArrayList<>(dimAndCase.p1.keySet());
    }

    /**
     * Recalls the runs of the records and saves the log rows.
     * Missing: the engine that takes back the cube data of a run is not in this repo, so each recall is
     * logged as failed and no record changes status.
     */
    public void doRecall(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList, List<Long> pageIds) {
        failPassedLogs(logList, ResManager.loadKDString("变动方案数据处理引擎不可用，未撤回。", "InvCasePageDimRunService_5",
                "fi-bcm-business", new Object[0]));
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    private boolean fail(Set<String> dealInfo, String reason) {
        lastReason = reason;
        dealInfo.add(reason);
        return false;
    }

    private static void failPassedLogs(List<DynamicObject> logList, String reason) {
        for (DynamicObject log : logList) {
            if (!InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(log.getString("status"))) {
                log.set("status", InvCaseHandleRunStatusEnum.FAIL.getIndex());
                log.set("reason", reason);
            }
        }
    }

    private DynamicObject newLog(DynamicObject dim, Long caseId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("pagedim", dim.getLong("id"));
        log.set("case", caseId);
        log.set("org", refId(dim.get("org")));
        log.set("tarperiod", refId(dim.get("tarperiod")));
        if (context != null) {
            log.set("model", context.getModel() == null ? null : context.getModel().getId());
            log.set("scenario", context.getScenario() == null ? null : context.getScenario().getId());
            log.set("year", context.getFy() == null ? null : context.getFy().getId());
        }
        log.set("status", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
        log.set("createtime", new Date());
        return log;
    }

    private static Long refId(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        if (ref == null || ref.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(ref.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
