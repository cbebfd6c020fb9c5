package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Table;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlHelper {

    /**
     * The report calculation of the item's organisations (its organisation list, or its organisation): the business
     * rules placed on the report and adjustment processes (IRpt, RAdj) run in each one's own currency (EC), then its
     * calculation status is set to calculated. An organisation whose rules fail is reported and stays uncalculated.
     */
    public static ResultBox execCalculate(FixedItem fixedItem, MergeCondition condition) {
        ResultBox result = ResultBox.of();
        java.util.List<kd.fi.bcm.business.model.SimpleItem> orgs = fixedItem.getOrgList() == null || fixedItem.getOrgList().isEmpty()
                ? java.util.Collections.singletonList(fixedItem.getEntity()) : fixedItem.getOrgList();
        for (kd.fi.bcm.business.model.SimpleItem org : orgs) {
            kd.fi.bcm.business.allinone.model.ExecuteContext ctx = new kd.fi.bcm.business.allinone.model.ExecuteContext(
                    fixedItem.getModel(), org, fixedItem.getFy(), fixedItem.getPeriod(), fixedItem.getScenario(), false);
            try {
                new kd.fi.bcm.business.allinone.service.BizRuleExecuteService(ctx).executeRule(java.util.Arrays.asList("IRpt", "RAdj"), "EC");
                setStatus(fixedItem, org.getId(), "calculatestatus", "B");
                result.addSuccess(org.getNumber());
            } catch (RuntimeException e) {
                result.addError(org.getNumber() + ": " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Merges the item's organisation from its children for the item's scenario, year and period: a child merge
     * organisation is merged first; the parent's merge process (CS) cells are then the sums of its children's cells
     * (a single organisation's adjusted report, EIRpt and ERAdj, a merge organisation's CS), member by member in the
     * other dimensions, read in the currency member they hold; each merged organisation's calculation status is set
     * to calculated. An organisation without children is refused.
     */
    public static ResultBox execMerge(FixedItem fixedItem, MergeCondition condition) {
        ResultBox result = ResultBox.of();
        DynamicObjectCollection children = children(fixedItem.getModelId(), fixedItem.getEntityId());
        if (children.isEmpty()) {
            result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 没有下级组织，不能合并。",
                    "MergeControlHelper_0", "fi-bcm-business"), fixedItem.getEntityNum()));
            return result;
        }
        mergeOrg(fixedItem, fixedItem.getEntityId(), fixedItem.getEntityNum(), children);
        result.addSuccess(fixedItem.getEntityNum());
        return result;
    }

    /**
     * The report calculation (execCalculate) of the context given as JSON (ExecuteContext.toString), ending its progress
     * record, which keeps what the rules logged (bizrulelog, the execution log's viewlog shows it); a failure is raised.
     */
    public static void calculateByContext(String contextJson) {
        com.alibaba.fastjson.JSONObject ctx = com.alibaba.fastjson.JSON.parseObject(contextJson);
        ResultBox[] calculated = new ResultBox[1];
        String ruleLog = kd.fi.bcm.business.computing.BizRuleScript.collectLog(() -> calculated[0] = execCalculate(fixedItemOf(ctx), null));
        ResultBox result = calculated[0];
        MergeControlService.finishProgress(ctx.getLong("progressId"), result, ruleLog);
        if (!result.isSuccess()) {
            throw new kd.bos.exception.KDBizException(result.getMessageText());
        }
    }

    /** The model, scenario, year, period and organisation of a context given as JSON (ExecuteContext.toString). */
    public static FixedItem fixedItemOf(com.alibaba.fastjson.JSONObject ctx) {
        return FixedItem.newOne(itemOf(ctx, "model"), itemOf(ctx, "scenario"), itemOf(ctx, "fy"), itemOf(ctx, "period"), itemOf(ctx, "org"));
    }

    private static kd.fi.bcm.business.model.SimpleItem itemOf(com.alibaba.fastjson.JSONObject ctx, String key) {
        com.alibaba.fastjson.JSONObject item = ctx.getJSONObject(key);
        return kd.fi.bcm.business.model.SimpleItem.newOne(item.getLong("id"), item.getString("number"));
    }

    /** The measure that merged cells are read from and written to, as the report cells are. */
    private static final String MEASURE = "FMONEY";

    private static DynamicObjectCollection children(long modelId, Long orgId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("parent", "=", orgId));
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf", filter.toArray(), "dseq");
    }

    /** Merges the children that are merge organisations, then sums the children into the organisation. */
    private static void mergeOrg(FixedItem item, long orgId, String orgNumber, DynamicObjectCollection children) {
        java.util.Map<String, java.util.List<String>> processesByChild = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject child : children) {
            DynamicObjectCollection grandChildren = children(item.getModelId(), child.getLong("id"));
            if (grandChildren.isEmpty()) {
                processesByChild.put(child.getString("number"), java.util.Arrays.asList("EIRpt", "ERAdj"));
            } else {
                mergeOrg(item, child.getLong("id"), child.getString("number"), grandChildren);
                processesByChild.put(child.getString("number"), java.util.Collections.singletonList("CS"));
            }
        }
        java.util.Map<java.util.Map<String, String>, java.math.BigDecimal> sums = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, java.util.List<String>> child : processesByChild.entrySet()) {
            addCells(item, child.getKey(), child.getValue(), orgNumber, "CS", sums);
        }
        saveCells(item.getModelNum(), sums);
        setStatus(item, orgId, "calculatestatus", "B");
    }

    /** The organisation's cells of the processes (item's scenario, year, period) summed into targetProcess of targetOrg, member by member. */
    static void sumCells(FixedItem item, String orgNumber, java.util.List<String> processes, String targetOrg, String targetProcess) {
        java.util.Map<java.util.Map<String, String>, java.math.BigDecimal> sums = new java.util.LinkedHashMap<>();
        addCells(item, orgNumber, processes, targetOrg, targetProcess, sums);
        saveCells(item.getModelNum(), sums);
    }

    private static void addCells(FixedItem item, String orgNumber, java.util.List<String> processes, String targetOrg, String targetProcess,
            java.util.Map<java.util.Map<String, String>, java.math.BigDecimal> sums) {
        java.util.List<String> dims = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "number",
                new kd.bos.orm.query.QFilter("model", "=", item.getModelId()).toArray())) {
            dims.add(dim.getString("number"));
        }
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures(MEASURE);
        select.addFilter("Entity", new String[]{orgNumber});
        select.addFilter("Scenario", new String[]{item.getScenarioNum()});
        select.addFilter("Year", new String[]{item.getFyNum()});
        select.addFilter("Period", new String[]{item.getPeriodNum()});
        select.addFilter("Process", processes.toArray(new String[0]));
        for (java.util.Map.Entry<String, Object> cell : kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, item.getModelNum()).entrySet()) {
            String[] members = cell.getKey().split("\\|", -1);
            java.util.Map<String, String> target = new java.util.LinkedHashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                if (!"null".equals(members[i])) {
                    target.put(dims.get(i), members[i]);
                }
            }
            target.put("Entity", targetOrg);
            target.put("Process", targetProcess);
            java.math.BigDecimal value = cell.getValue() == null ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(cell.getValue().toString());
            sums.merge(target, value, java.math.BigDecimal::add);
        }
    }

    private static void saveCells(String cube, java.util.Map<java.util.Map<String, String>, java.math.BigDecimal> sums) {
        for (java.util.Map.Entry<java.util.Map<String, String>, java.math.BigDecimal> sum : sums.entrySet()) {
            kd.fi.bcm.business.olap.OlapSaveBuilder save = new kd.fi.bcm.business.olap.OlapSaveBuilder(cube);
            save.setCrossDimensions(sum.getKey().keySet().toArray(new String[0]));
            save.setMeasures(new String[]{MEASURE});
            save.setSourceEnum(kd.fi.bcm.common.enums.OlapSourceEnum.A1);
            save.setCellSet(java.util.Collections.singletonList(kd.fi.bcm.common.Pair.onePair(sum.getKey().values().toArray(new String[0]), (Object) sum.getValue())));
            save.doSave();
        }
    }

    /** The organisation's merge control status row for the item's scenario, year and period, with the status field set to the code. */
    public static void setStatus(FixedItem item, long orgId, String field, String code) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", item.getModelId());
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", item.getScenarioId()));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", item.getFyId()));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", item.getPeriodId()));
        filter.and(new kd.bos.orm.query.QFilter("entity", "=", orgId));
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "model,scenario,year,period,entity," + field, filter.toArray());
        kd.bos.dataentity.entity.DynamicObject status = rows.length > 0 ? rows[0]
                : kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
        status.set("model", item.getModelId());
        status.set("scenario", item.getScenarioId());
        status.set("year", item.getFyId());
        status.set("period", item.getPeriodId());
        status.set("entity", orgId);
        status.set(field, code);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{status});
    }

    public static Table<String,String,Boolean> getAllStructInfoForTable(long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The merge structure of model, scenario, year and period (bcm_mergestructinfo): parent number x
        // organisation number -> whether the organisation takes part in its parent's merge.
        Table<String, String, Boolean> table = com.google.common.collect.HashBasedTable.create();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(MERGE_STRUCT,
                "orgpnumber,orgnumber,ismerge", structFilter(modelId, scenarioId, yearId, periodId))) {
            table.put(row.getString("orgpnumber"), row.getString("orgnumber"), isMerge(row.get("ismerge")));
        }
        return table;
    }

    private static final String MERGE_STRUCT = "bcm_mergestructinfo";

    private static kd.bos.orm.query.QFilter[] structFilter(long model, Long scenario, Long year, Long period) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", model);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenario == null ? 0L : scenario));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", year == null ? 0L : year));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", period == null ? 0L : period));
        return new kd.bos.orm.query.QFilter[]{filter};
    }

    private static Boolean isMerge(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Set<String> getAllVersionedOrgs(long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Numbers of the organisations versioned in the scenario, year and period (isversioned of bcm_mergecontrolstatus).
        Set<String> result = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_mergecontrolstatus",
                "entity.number,isversioned", versionFilter(modelId, scenarioId, yearId, periodId).toArray())) {
            if (row.getBoolean("isversioned")) {
                result.add(row.getString("entity.number"));
            }
        }
        return result;
    }

    private static kd.bos.orm.query.QFilter versionFilter(long modelId, Long scenarioId, Long yearId, Long periodId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        return filter;
    }

    public static Set<String> getNoMergeByNumber(long modelId, long scenarioId, Long yearId, Long periodId) {
        // "parentNumber!orgNumber" of each organisation left out of its parent's merge.
        Set<String> result = new java.util.HashSet<>(16);
        getAllStructInfoForTable(modelId, scenarioId, yearId, periodId).cellSet().forEach(cell -> {
            if (!Boolean.TRUE.equals(cell.getValue())) {
                result.add(cell.getRowKey() + "!" + cell.getColumnKey());
            }
        });
        return result;
    }

    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(long modelId, long scenario, long year, long period, String longNumber) {
        // Ids of the organisations under the one with long number longNumber that are left out of their parent's merge, with their children.
        Set<Long> result = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : noMergeOrgsWithChildren(modelId, scenario, year, period, longNumber)) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    private static List<kd.bos.dataentity.entity.DynamicObject> noMergeOrgsWithChildren(long model, Long scenario, Long year, Long period, String longNumber) {
        List<kd.bos.dataentity.entity.DynamicObject> result = new java.util.ArrayList<>(16);
        if (longNumber == null || longNumber.isEmpty()) {
            return result;
        }
        Set<String> noMerge = getNoMergeByNumber(model, scenario == null ? 0L : scenario, year, period);
        if (noMerge.isEmpty()) {
            return result;
        }
        String prefix = longNumber + "!";
        List<kd.bos.dataentity.entity.DynamicObject> below = new java.util.ArrayList<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,longnumber", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", model)})) {
            String ln = row.getString("longnumber");
            if (ln != null && ln.startsWith(prefix)) {
                below.add(row);
            }
        }
        // Roots of the left-out branches: "parentNumber!orgNumber" from the last two parts of the long number.
        List<String> roots = new java.util.ArrayList<>(8);
        for (kd.bos.dataentity.entity.DynamicObject row : below) {
            String[] parts = row.getString("longnumber").split("!");
            if (parts.length >= 2 && noMerge.contains(parts[parts.length - 2] + "!" + parts[parts.length - 1])) {
                roots.add(row.getString("longnumber"));
            }
        }
        for (kd.bos.dataentity.entity.DynamicObject row : below) {
            String ln = row.getString("longnumber");
            for (String root : roots) {
                if (ln.equals(root) || ln.startsWith(root + "!")) {
                    result.add(row);
                    break;
                }
            }
        }
        return result;
    }

    public static Set<String> getNoMergeOrgWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, String longNumber) {
        // Numbers of the organisations under the one with long number longNumber that are left out of their parent's merge, with their children.
        Set<String> result = new java.util.HashSet<>(16);
        if (modelId == null) {
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : noMergeOrgsWithChildren(modelId, scenarioId, yearId, periodId, longNumber)) {
            result.add(row.getString("number"));
        }
        return result;
    }

    public static DynamicObjectCollection getOrgParents(long modelId, String longNumber, boolean withSelf) {
        // The organisations above the one with the long number ("A!B!C": A and A!B), with itself when withSelf.
        java.util.List<String> longNumbers = new java.util.ArrayList<>(8);
        if (longNumber != null) {
            int index = longNumber.indexOf('!');
            while (index > 0) {
                longNumbers.add(longNumber.substring(0, index));
                index = longNumber.indexOf('!', index + 1);
            }
            if (withSelf) {
                longNumbers.add(longNumber);
            }
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("longnumber", "in", longNumbers));
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,level,parent",
                new kd.bos.orm.query.QFilter[]{filter}, "level");
    }

    public static List<List<String>> getUnitElimProcesses(long modelId) {
        // The model's processes that business types post to, in business-type order: each adjustment process
        // alone, then the elimination processes ("E...") as one unit. The list is mutable (callers append).
        Set<String> inModel = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_processmembertree",
                "number", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})) {
            inModel.add(row.getString("number"));
        }
        List<List<String>> result = new java.util.ArrayList<>(8);
        List<String> elim = new java.util.ArrayList<>(8);
        Set<String> seen = new java.util.HashSet<>(16);
        for (kd.fi.bcm.common.enums.BusinessTypeEnum type : kd.fi.bcm.common.enums.BusinessTypeEnum.values()) {
            String process = type.getProcessNumber();
            if (!inModel.contains(process) || !seen.add(process)) {
                continue;
            }
            if (process.startsWith("E")) {
                elim.add(process);
            } else {
                result.add(new java.util.ArrayList<>(java.util.Collections.singletonList(process)));
            }
        }
        if (!elim.isEmpty()) {
            result.add(elim);
        }
        return result;
    }

    public static Set<String> getallNoMergeOrgWithChildrenByNumber(long modelId, String modelNumber, Long scenarioId, Long yearId, Long periodId, String number, String longnumber) {
        // Numbers of the organisations under org number (long number longnumber) left out of their parent's merge, with their children.
        return getNoMergeOrgWithChildrenByNumber(modelId, scenarioId, yearId, periodId, longnumber);
    }

    public static boolean isQuoteLocked(long modelId, long sceneId, long yearId, long periodId, long orgId) {
        // In a quoting scenario an organisation not versioned for the year and period reads the quoted one: it is locked.
        return isQuoteScene(modelId, sceneId) && !isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
    }

    public static boolean isQuoteScene(long modelId, long scenarioId) {
        // A scenario quotes another one when its member's "scenequote" points at a scenario member.
        kd.bos.dataentity.entity.DynamicObject scene = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id,scenequote",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", scenarioId), new kd.bos.orm.query.QFilter("model", "=", modelId)});
        return scene != null && scene.get("scenequote") != null && scene.getLong("scenequote") != 0L;
    }

    public static boolean isVersionedOrg(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        // Whether the organisation is versioned in the scenario, year and period (isversioned of bcm_mergecontrolstatus).
        kd.bos.orm.query.QFilter filter = versionFilter(modelId, scenarioId, yearId, periodId);
        filter.and(new kd.bos.orm.query.QFilter("entity", "=", orgId));
        filter.and(new kd.bos.orm.query.QFilter("isversioned", "=", true));
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_mergecontrolstatus", filter.toArray());
    }

    public static void resetMergeDataSetCache(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Merge data-source settings are read from bcm_mergesetentity; drop its cached entities.
        kd.bos.servicehelper.operation.SaveServiceHelper.clearDataEntityCache("bcm_mergesetentity");
    }

    public static Object[] saveMergeDataSet(Long model, Long scenario, Long year, Long period, Map<Long,String> dataMap) {
        // Stores the merge data source of each org (id -> source) for model, scenario, year and period in
        // bcm_mergesetentity; a copied org is stored on the org it was copied from. Returns the saved objects.
        if (dataMap == null || dataMap.isEmpty()) {
            return new Object[0];
        }
        Map<Long, String> byBaseOrg = new java.util.LinkedHashMap<>(16);
        for (Map.Entry<Long, String> entry : dataMap.entrySet()) {
            kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom.id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", entry.getKey())});
            long baseId = org == null || org.getLong("copyfrom.id") == 0L ? entry.getKey() : org.getLong("copyfrom.id");
            byBaseOrg.put(baseId, entry.getValue());
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", model);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenario));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", year));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", period));
        filter.and(new kd.bos.orm.query.QFilter("org", "in", byBaseOrg.keySet()));
        Map<Long, kd.bos.dataentity.entity.DynamicObject> existing = new java.util.HashMap<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergesetentity",
                "id,org,model,scenario,year,period,modifier,modifytime,mergedatasource", new kd.bos.orm.query.QFilter[]{filter})) {
            Object org = row.get("org");
            long orgId = org instanceof kd.bos.dataentity.entity.DynamicObject
                    ? ((kd.bos.dataentity.entity.DynamicObject) org).getLong("id") : row.getLong("org");
            existing.put(orgId, row);
        }
        List<kd.bos.dataentity.entity.DynamicObject> toSave = new java.util.ArrayList<>(byBaseOrg.size());
        for (Map.Entry<Long, String> entry : byBaseOrg.entrySet()) {
            kd.bos.dataentity.entity.DynamicObject row = existing.get(entry.getKey());
            if (row == null) {
                row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
                row.set("model", model);
                row.set("scenario", scenario);
                row.set("year", year);
                row.set("period", period);
                row.set("org", entry.getKey());
            }
            row.set("mergedatasource", entry.getValue());
            row.set("modifier", kd.bos.context.RequestContext.get().getUserId());
            row.set("modifytime", new java.util.Date());
            toSave.add(row);
        }
        return kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
