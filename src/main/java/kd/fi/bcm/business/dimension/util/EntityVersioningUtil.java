package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class EntityVersioningUtil {

    public static String checkChangetype(DynamicObjectCollection arg0, Object arg1, long arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean checkChildrenIsLiquidation(Object arg0) {
        // TODO behaviour
        return false;
    }

    public static String checkModelDate(String arg0, Date arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean checkParentIsLiquidation(Object arg0) {
        // TODO behaviour
        return false;
    }

    public static DynamicObjectCollection filterOrgsByVersion(DynamicObjectCollection arg0, FilterOrgStructParam arg1) {
        // TODO behaviour
        return null;
    }

    public static void filterVersionOrgTree(DynamicObjectCollection arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
    }

    public static void filterVersionOrgTree(List<DynamicObject> arg0, long arg1, long arg2, long arg3, long arg4) {
        // TODO behaviour
    }

    public static List<Long> filterVersionOrgTreeNodes(Map<Long,IDNumberTreeNode> arg0, long arg1, Long arg2, String arg3, Long arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(ArrayList<FilterOrgStructParam> arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> arg0, List<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(ArrayList<FilterOrgStructParam> arg0, ArrayList<Long> arg1) {
        // TODO behaviour
        return null;
    }

    public static List<DynamicObject> getOrgChangeRecords(List<Long> arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getOrgNameByFYAndPeriod(String arg0, List<String> arg1, String arg2, String arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,String> getOrgNameByFYAndPeriod(String arg0, ArrayList<String> arg1, String arg2, String arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,String> getOrgNameByFYAndPeriodById(String arg0, long arg1, String arg2, String arg3, long arg4) {
        // TODO behaviour
        return null;
    }

    public static List<Long> getOrgsByVersion(long arg0, long arg1, String arg2, long arg3, List<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<Long,DynamicObject> mapIdPeriod2Entity(long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObjectCollection queryFYFirstDay(long arg0) {
        // TODO behaviour
        return null;
    }

    /*
     * Organisation names are versioned: bcm_entitymembertree.namechangerds holds name records
     * (namerds) with an effective date (nameeffdate) and an optional expiry date (nameexpdate).
     * The name in force for a fiscal year and period is the record effective on the last day of
     * that period; without one the member's own name applies.
     */
    private static final String ENTITY = "bcm_entitymembertree";
    private static final Pattern DIGITS = Pattern.compile("(\\d+)");

    public static DynamicObject getModelFilter(long modelId) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,name", new QFilter[]{new QFilter("id", "=", modelId)});
    }

    public static DynamicObject getModelFilter(String modelNumber) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,name", new QFilter[]{new QFilter("number", "=", modelNumber)});
    }

    public static DynamicObject getPeriodFilter(Object periodId) {
        if (periodId == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number,name",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(periodId)))});
    }

    private static int lastNumber(String text, int dflt) {
        if (text == null) {
            return dflt;
        }
        Matcher m = DIGITS.matcher(text);
        int value = dflt;
        while (m.find()) {
            value = Integer.parseInt(m.group(1));
        }
        return value;
    }

    /**
     * The first (first = true) or last day of the period of the fiscal year: the year is the
     * number in the year member's number ("FY2024"); monthly periods (M_M01..M_M12, M_M13 as
     * December), quarters (Q_Q1..4), half years (HY_HY1..2) and the year itself are understood.
     */
    public static Date getFilterDay(boolean first, DynamicObject model, String yearNumber, DynamicObject period) {
        int year = lastNumber(yearNumber, Calendar.getInstance().get(Calendar.YEAR));
        String p = period == null ? "" : period.getString("number");
        int fromMonth;
        int toMonth;
        int n = lastNumber(p, 12);
        if (p.startsWith("Q")) {
            fromMonth = (n - 1) * 3 + 1;
            toMonth = n * 3;
        } else if (p.startsWith("HY")) {
            fromMonth = (n - 1) * 6 + 1;
            toMonth = n * 6;
        } else if (p.startsWith("M")) {
            fromMonth = Math.min(n, 12);
            toMonth = fromMonth;
        } else {
            fromMonth = 1;
            toMonth = 12;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        if (first) {
            c.set(year, fromMonth - 1, 1);
        } else {
            c.set(year, toMonth - 1, 1);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return c.getTime();
    }

    private static Date lastDay(long modelId, Long fyId, String fyNumber, Long periodId) {
        String year = fyNumber;
        if (year == null && fyId != null) {
            DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter[]{new QFilter("id", "=", fyId)});
            year = fy == null ? null : fy.getString("number");
        }
        return getFilterDay(false, getModelFilter(modelId), year, getPeriodFilter(periodId));
    }

    /** id -> name in force on the day, for the given organisations of the model. */
    private static Map<Long, String> namesOn(long modelId, Collection<?> orgIds, Date day) {
        Map<Long, String> names = new LinkedHashMap<>(orgIds.size() * 2);
        Set<Long> ids = new HashSet<>(orgIds.size() * 2);
        for (Object o : orgIds) {
            if (o instanceof DynamicObject) {
                ids.add(((DynamicObject) o).getLong("id"));
            } else if (o != null) {
                ids.add(Long.valueOf(String.valueOf(o)));
            }
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("model", "=", modelId));
        for (DynamicObject org : QueryServiceHelper.query(ENTITY, "id,name", new QFilter[]{filter})) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        QFilter recFilter = new QFilter("id", "in", names.keySet());
        recFilter.and(new QFilter("namechangerds.nameeffdate", "<=", day));
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY,
                "id,namechangerds.namerds namerds,namechangerds.nameexpdate nameexpdate", new QFilter[]{recFilter});
        for (DynamicObject r : records) {
            Date exp = (Date) r.get("nameexpdate");
            String name = r.getString("namerds");
            if ((exp == null || !exp.before(day)) && name != null && !name.isEmpty()) {
                names.put(r.getLong("id"), name);
            }
        }
        return names;
    }

    /** The organisations among the given ones that the model has, with their name in force. */
    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, List<?> orgIds) {
        Date day = lastDay(param.getModelId(), param.getYearId(), param.getYearNumber(), param.getPeriodId());
        return namesOn(param.getModelId(), orgIds, day);
    }

    public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, Set<Long> orgIds) {
        Date day = lastDay(param.getModelId(), param.getYearId(), param.getYearNumber(), param.getPeriodId());
        return namesOn(param.getModelId(), orgIds, day);
    }

    public static String getEffOrgNameByOrgId(Long orgId, long modelId, Long fyId, Long periodId) {
        Set<Long> ids = new HashSet<>(2);
        ids.add(orgId);
        return namesOn(modelId, ids, lastDay(modelId, fyId, null, periodId)).get(orgId);
    }

    public static String getEffOrgName(DynamicObject org, long modelId, long fyId, long periodId) {
        return getEffOrgNameByOrgId(org.getLong("id"), modelId, fyId, periodId);
    }

    /** Keeps in the list only the organisations the model has (in its merge structure). */
    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
        Map<Long, String> effective = filterEffectiveOrgByMergeStruct(param, orgs);
        orgs.removeIf(o -> !effective.containsKey(o.getLong("id")));
    }

    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, DynamicObjectCollection orgs) {
        Map<Long, String> effective = filterEffectiveOrgByMergeStruct(param, orgs);
        orgs.removeIf(o -> !effective.containsKey(o.getLong("id")));
    }

    /**
     * The first day of the model: its first fiscal year (startfy, counted from 1997) and begin
     * period (beginperiod, a month); a fiscal year that begins in the previous calendar year
     * (beginyearofmonth = FyEnum.PRE) starts one year earlier.
     */
    public static Date getModelBeginDate(Object modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "startfy,beginperiod,beginyearofmonth",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(modelId)))});
        if (model == null || model.getString("startfy") == null || model.getString("beginperiod") == null) {
            return null;
        }
        int year = Integer.parseInt(model.getString("startfy")) + 1997 - 1;
        int month = Integer.parseInt(model.getString("beginperiod"));
        if (kd.fi.bcm.common.enums.FyEnum.PRE.index.equals(model.getString("beginyearofmonth"))) {
            year--;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getTime();
    }
}
