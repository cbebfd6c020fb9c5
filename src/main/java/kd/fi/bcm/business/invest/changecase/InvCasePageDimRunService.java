package kd.fi.bcm.business.invest.changecase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

public class InvCasePageDimRunService {
    /** The log rows of change-case runs and recalls, which the handling list's log list (btn_log) shows. */
    private static final String LOG_ENTITY = "bcm_invchangehandlelog";

    private final ExecuteContext context;
    /** The reason of the last failed check, for the log row of the record checked. */
    private String lastReason;

    public InvCasePageDimRunService(ExecuteContext context) {
        this.context = context;
    }

    /**
     * Checks each selected page-dimension record with its change case by the checker (which adds the
     * reasons of failures to dealInfo); returns the log rows.
     * A record that fails (or whose case is gone) leaves pair.p1 and gets a failed log row; the others
     * get a log row in success status, which the run may still turn into a failure.
     */
    public List<DynamicObject> verifyChangeCase(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> pair, Set<String> dealInfo, BiPredicate<DynamicObject, DynamicObject> checker) {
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
                dealInfo.add(lastReason);
                ok = false;
            } else {
                ok = checker.test(dim, caseObject);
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
     * Runs the change cases on the checked records and saves the log rows: for each record, each
     * mapping row of its case (bcm_invchangecaseentry, by sort) reads the organisation's cube data of
     * the record's scenario, year and target period at the row's source members, and adds it to
     * (relation "1", 加) or takes it from the data at the row's target members, the other members
     * kept. The record is marked run; its log row keeps what was written (celldata), for the recall.
     */
    public void doExecute(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList, List<DynamicObject> allPageDimRun) {
        Map<Long, DynamicObject> logOfDim = passedLogs(logList);
        List<DynamicObject> runDims = new ArrayList<>(allPageDimRun.size());
        for (DynamicObject dim : allPageDimRun) {
            DynamicObject log = logOfDim.get(dim.getLong("id"));
            DynamicObject caseObject = dimAndCase.p2.get(refId(dim.get("case")));
            CaseCube cube = new CaseCube(dim);
            Map<String, BigDecimal> written = new LinkedHashMap<>(16);
            for (DynamicObject entry : QueryServiceHelper.query("bcm_invchangecaseentry", "id", new QFilter[] {
                    new QFilter("invchangecase", "=", caseObject.getLong("id")) }, "sort")) {
                DynamicObject mapping = BusinessDataServiceHelper.loadSingle(entry.get("id"), "bcm_invchangecaseentry");
                boolean add = "1".equals(mapping.getString("computetype"));
                Map<String, String> source = new HashMap<>(8);
                Map<String, String> target = new HashMap<>(8);
                for (DynamicObject member : mapping.getDynamicObjectCollection("issinglemapentry")) {
                    if (member.getString("dimnumber") != null) {
                        (member.getBoolean("issrc") ? source : target).put(member.getString("dimnumber"), member.getString("memnumber"));
                    }
                }
                for (Map.Entry<String, BigDecimal> cell : cube.read(source).entrySet()) {
                    String[] members = cell.getKey().split("\\|", -1);
                    for (int i = 0; i < members.length; i++) {
                        members[i] = target.getOrDefault(cube.dims[i], members[i]);
                    }
                    written.merge(String.join("|", members), add ? cell.getValue() : cell.getValue().negate(), BigDecimal::add);
                }
            }
            cube.add(written, false);
            JSONObject cells = new JSONObject(new LinkedHashMap<>());
            written.forEach(cells::put);
            log.set("celldata", new JSONObject().fluentPut("dims", cube.dims).fluentPut("cells", cells).toJSONString());
            dim.set("status", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
            runDims.add(dim);
        }
        SaveServiceHelper.save(runDims.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /** The ids of the checked records whose runs are to be recalled. */
    public List<Long> getRecallPageDimIds(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList) {
        return new ArrayList<>(dimAndCase.p1.keySet());
    }

    /**
     * Recalls the runs of the records and saves the log rows: what the record's last successful run
     * wrote (its log row's celldata) is taken back from the cube, and the record may be run again.
     */
    public void doRecall(Pair<Map<Long,DynamicObject>,Map<Long,DynamicObject>> dimAndCase, List<DynamicObject> logList, List<Long> pageIds) {
        Map<Long, DynamicObject> logOfDim = passedLogs(logList);
        List<DynamicObject> recalled = new ArrayList<>(pageIds.size());
        for (Long pageId : pageIds) {
            DynamicObject dim = dimAndCase.p1.get(pageId);
            DynamicObject run = null;
            for (DynamicObject log : QueryServiceHelper.query(LOG_ENTITY, "celldata", new QFilter[] { new QFilter("casepagedim", "=", pageId),
                    new QFilter("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()), new QFilter("celldata", "!=", "") }, "createtime")) {
                run = log;
            }
            if (run != null) {
                JSONObject data = JSONObject.parseObject(run.getString("celldata"));
                CaseCube cube = new CaseCube(dim, data.getJSONArray("dims").toArray(new String[0]));
                Map<String, BigDecimal> written = new LinkedHashMap<>(16);
                data.getJSONObject("cells").forEach((members, value) -> written.put(members, new BigDecimal(value.toString())));
                cube.add(written, true);
            }
            logOfDim.get(pageId).set("celldata", "");
            dim.set("status", "");
            recalled.add(dim);
        }
        SaveServiceHelper.save(recalled.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /** The log rows of the records that passed the check, by record id. */
    private static Map<Long, DynamicObject> passedLogs(List<DynamicObject> logList) {
        Map<Long, DynamicObject> logs = new HashMap<>(logList.size() * 2);
        for (DynamicObject log : logList) {
            if (!InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(log.getString("status"))) {
                logs.put(log.getLong("casepagedim"), log);
            }
        }
        return logs;
    }

    /** The cube data (FMONEY) of a record's organisation in its scenario, year and target period, over the model's dimensions. */
    private class CaseCube {
        private final String cubeNumber;
        private final String[] dims;
        private final Map<String, String> fixed = new HashMap<>(8);

        CaseCube(DynamicObject dim) {
            this(dim, null);
        }

        CaseCube(DynamicObject dim, String[] cubeDims) {
            long modelId = refId(dim.get("model"));
            cubeNumber = MemberReader.findModelNumberById(modelId);
            if (cubeDims == null) {
                List<String> numbers = new ArrayList<>(16);
                for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] { new QFilter("model", "=", modelId) }, "dseq")) {
                    numbers.add(d.getString("number"));
                }
                cubeDims = numbers.toArray(new String[0]);
            }
            dims = cubeDims;
            fixed.put("Entity", memberNumber("bcm_entitymembertree", dim.get("org")));
            fixed.put("Scenario", memberNumber("bcm_scenemembertree", dim.get("scenario")));
            fixed.put("Year", memberNumber("bcm_fymembertree", dim.get("year")));
            fixed.put("Period", memberNumber("bcm_periodmembertree", dim.get("tarperiod")));
        }

        /** The cells at the members ("m1|m2|..." in dims order, to the value). */
        Map<String, BigDecimal> read(Map<String, String> members) {
            SelectCommandInfo select = new SelectCommandInfo();
            select.addDims(dims);
            select.addMeasures("FMONEY");
            Map<String, String> filter = new HashMap<>(fixed);
            filter.putAll(members);
            filter.forEach((dimNumber, member) -> select.addFilter(dimNumber, new String[] { member }));
            Map<String, BigDecimal> cells = new LinkedHashMap<>(16);
            OlapServiceHelper.queryData(select, cubeNumber).forEach((key, value) -> {
                if (value instanceof Number && !key.contains("null")) {
                    cells.put(key, new BigDecimal(value.toString()));
                }
            });
            return cells;
        }

        /** Adds the amounts (taken back when subtract) to the cells; a cell coming to nothing is cleared. */
        void add(Map<String, BigDecimal> amounts, boolean subtract) {
            List<Pair<String[], Object>> cellSet = new ArrayList<>(amounts.size());
            for (Map.Entry<String, BigDecimal> amount : amounts.entrySet()) {
                String[] members = amount.getKey().split("\\|", -1);
                Map<String, String> cell = new HashMap<>(dims.length * 2);
                for (int i = 0; i < dims.length; i++) {
                    cell.put(dims[i], members[i]);
                }
                BigDecimal current = read(cell).getOrDefault(amount.getKey(), BigDecimal.ZERO);
                BigDecimal value = subtract ? current.subtract(amount.getValue()) : current.add(amount.getValue());
                cellSet.add(Pair.onePair(members, value.signum() == 0 ? null : (Object) value));
            }
            if (!cellSet.isEmpty()) {
                OlapSaveBuilder save = new OlapSaveBuilder(cubeNumber);
                save.setCrossDimensions(dims);
                save.setMeasures(new String[] { "FMONEY" });
                save.setCellSet(cellSet);
                save.doSave();
            }
        }
    }

    private static String memberNumber(String entity, Object ref) {
        DynamicObject member = QueryServiceHelper.queryOne(entity, "number", new QFilter[] { new QFilter("id", "=", refId(ref)) });
        return member == null ? null : member.getString("number");
    }

    private boolean fail(Set<String> dealInfo, String reason) {
        lastReason = reason;
        dealInfo.add(reason);
        return false;
    }

    private DynamicObject newLog(DynamicObject dim, Long caseId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("casepagedim", dim.getLong("id"));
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
