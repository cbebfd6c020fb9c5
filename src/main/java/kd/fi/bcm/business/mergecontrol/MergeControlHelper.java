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
        // TODO behaviour
        return null;
    }

    public static ResultBox execMerge(FixedItem arg0, MergeCondition arg1) {
        // TODO behaviour
        return null;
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
        // TODO behaviour
        return null;
    }

    public static Set<String> getNoMergeOrgWithChildrenByNumber(Long arg0, Long arg1, Long arg2, Long arg3, String arg4) {
        // TODO behaviour
        return null;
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
        // TODO behaviour
        return null;
    }

    public static Set<String> getallNoMergeOrgWithChildrenByNumber(long arg0, String arg1, Long arg2, Long arg3, Long arg4, String arg5, String arg6) {
        // TODO behaviour
        return null;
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
        // TODO behaviour
    }

    public static Object[] saveMergeDataSet(Long arg0, Long arg1, Long arg2, Long arg3, Map<Long,String> arg4) {
        // TODO behaviour
        return null;
    }
}
