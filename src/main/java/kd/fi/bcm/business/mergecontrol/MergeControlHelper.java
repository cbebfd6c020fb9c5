package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Table;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlHelper {

    public static ResultBox execCalculate(FixedItem arg0, MergeCondition arg1) {
        // Not done: the report calculation engine is not in this repo; the call is refused with an error.
        ResultBox result = ResultBox.of();
        result.addError("The report calculation engine is not available.");
        return result;
    }

    public static ResultBox execMerge(FixedItem arg0, MergeCondition arg1) {
        // Not done: the merge engine is not in this repo; the call is refused with an error.
        ResultBox result = ResultBox.of();
        result.addError("The merge engine is not available.");
        return result;
    }

    public static Table<String,String,Boolean> getAllStructInfoForTable(long arg0, Long arg1, Long arg2, Long arg3) {
        // The merge structure of model, scenario, year and period (bcm_mergestructinfo): parent number x
        // organisation number -> whether the organisation takes part in its parent's merge.
        Table<String, String, Boolean> table = com.google.common.collect.HashBasedTable.create();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(MERGE_STRUCT,
                "orgpnumber,orgnumber,ismerge", structFilter(arg0, arg1, arg2, arg3))) {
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

    public static Set<String> getAllVersionedOrgs(long arg0, Long arg1, Long arg2, Long arg3) {
        // Not done: no entity of the first commit records which organisations hold a version of a quoted scenario.
        return new java.util.HashSet<>();
    }

    public static Set<String> getNoMergeByNumber(long arg0, long arg1, Long arg2, Long arg3) {
        // "parentNumber!orgNumber" of each organisation left out of its parent's merge.
        Set<String> result = new java.util.HashSet<>(16);
        getAllStructInfoForTable(arg0, arg1, arg2, arg3).cellSet().forEach(cell -> {
            if (!Boolean.TRUE.equals(cell.getValue())) {
                result.add(cell.getRowKey() + "!" + cell.getColumnKey());
            }
        });
        return result;
    }

    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(long arg0, long arg1, long arg2, long arg3, String arg4) {
        // Ids of the organisations under the one with long number arg4 that are left out of their parent's merge, with their children.
        Set<Long> result = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : noMergeOrgsWithChildren(arg0, arg1, arg2, arg3, arg4)) {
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

    public static Set<String> getNoMergeOrgWithChildrenByNumber(Long arg0, Long arg1, Long arg2, Long arg3, String arg4) {
        // Numbers of the organisations under the one with long number arg4 that are left out of their parent's merge, with their children.
        Set<String> result = new java.util.HashSet<>(16);
        if (arg0 == null) {
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : noMergeOrgsWithChildren(arg0, arg1, arg2, arg3, arg4)) {
            result.add(row.getString("number"));
        }
        return result;
    }

    public static DynamicObjectCollection getOrgParents(long arg0, String arg1, boolean arg2) {
        // The organisations above the one with the long number ("A!B!C": A and A!B), with itself when arg2.
        java.util.List<String> longNumbers = new java.util.ArrayList<>(8);
        if (arg1 != null) {
            int index = arg1.indexOf('!');
            while (index > 0) {
                longNumbers.add(arg1.substring(0, index));
                index = arg1.indexOf('!', index + 1);
            }
            if (arg2) {
                longNumbers.add(arg1);
            }
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("longnumber", "in", longNumbers));
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,level,parent",
                new kd.bos.orm.query.QFilter[]{filter}, "level");
    }

    public static List<List<String>> getUnitElimProcesses(long arg0) {
        // The model's processes that business types post to, in business-type order: each adjustment process
        // alone, then the elimination processes ("E...") as one unit. The list is mutable (callers append).
        Set<String> inModel = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_processmembertree",
                "number", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", arg0)})) {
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

    public static Set<String> getallNoMergeOrgWithChildrenByNumber(long arg0, String arg1, Long arg2, Long arg3, Long arg4, String arg5, String arg6) {
        // Numbers of the organisations under org arg5 (long number arg6) left out of their parent's merge, with their children.
        return getNoMergeOrgWithChildrenByNumber(arg0, arg2, arg3, arg4, arg6);
    }

    public static boolean isQuoteLocked(long arg0, long arg1, long arg2, long arg3, long arg4) {
        // Not done: no entity of the first commit records which organisations hold a version of a quoted scenario.
        return false;
    }

    public static boolean isQuoteScene(long arg0, long arg1) {
        // A scenario quotes another one when its member's "scenequote" points at a scenario member.
        kd.bos.dataentity.entity.DynamicObject scene = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id,scenequote",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", arg1), new kd.bos.orm.query.QFilter("model", "=", arg0)});
        return scene != null && scene.get("scenequote") != null && scene.getLong("scenequote") != 0L;
    }

    public static boolean isVersionedOrg(long arg0, long arg1, long arg2, long arg3, long arg4) {
        // Not done: no entity of the first commit records which organisations hold a version of a quoted scenario.
        return false;
    }

    public static void resetMergeDataSetCache(Long arg0, Long arg1, Long arg2, Long arg3) {
        // Merge data-source settings are read from bcm_mergesetentity; drop its cached entities.
        kd.bos.servicehelper.operation.SaveServiceHelper.clearDataEntityCache("bcm_mergesetentity");
    }

    public static Object[] saveMergeDataSet(Long arg0, Long arg1, Long arg2, Long arg3, Map<Long,String> arg4) {
        // Stores the merge data source of each org (id -> source) for model, scenario, year and period in
        // bcm_mergesetentity; a copied org is stored on the org it was copied from. Returns the saved objects.
        if (arg4 == null || arg4.isEmpty()) {
            return new Object[0];
        }
        Map<Long, String> byBaseOrg = new java.util.LinkedHashMap<>(16);
        for (Map.Entry<Long, String> entry : arg4.entrySet()) {
            kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom.id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", entry.getKey())});
            long baseId = org == null || org.getLong("copyfrom.id") == 0L ? entry.getKey() : org.getLong("copyfrom.id");
            byBaseOrg.put(baseId, entry.getValue());
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", arg1));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", arg2));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", arg3));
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
                row.set("model", arg0);
                row.set("scenario", arg1);
                row.set("year", arg2);
                row.set("period", arg3);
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
