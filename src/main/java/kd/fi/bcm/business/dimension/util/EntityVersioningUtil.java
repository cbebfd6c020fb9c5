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

    public static String checkChangetype(DynamicObjectCollection changeRows, Object getModelId, long modelId) {
        // The business change rows in order must chain like imported ones do (new/disposal types
        // alternating, first row a new type, parent not disposed); "" when they do. getModelId is the
        // organisation id (0/null for a new one).
        List<String> types = new ArrayList<>();
        if (changeRows != null) {
            for (DynamicObject row : changeRows) {
                String type = row.getString("changetype");
                if (type != null && !type.isEmpty()) {
                    types.add(type);
                }
            }
        }
        Object orgId = getModelId == null || "0".equals(String.valueOf(getModelId)) ? null : getModelId;
        return kd.fi.bcm.formplugin.dimension.batchimp.validators.org.OrgChangeRecordInputFormatValidator.checkChangeType(types, orgId);
    }

    public static boolean checkChildrenIsLiquidation(Object orgId) {
        // Whether an organisation below the given one stands disposed (its latest business change is a disposal).
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "id,model,longnumber", new QFilter("id", "=", Long.valueOf(String.valueOf(orgId))).toArray());
        if (org == null) {
            return false;
        }
        List<Long> below = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter("model", "=", org.getLong("model"))
                .and(new QFilter("longnumber", "like", org.getString("longnumber") + "!%")).toArray())) {
            below.add(row.getLong("id"));
        }
        return anyDisposed(below);
    }

    public static String checkModelDate(String modelID, Date effDate) {
        // A message when the effective date lies before the model's first day; null when it is fine.
        if (modelID == null || effDate == null) {
            return null;
        }
        Date begin = getModelBeginDate(modelID);
        if (begin != null && effDate.before(begin)) {
            return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("生效日期不能早于模型开始日期%1$s。", "EntityVersioningUtil_0", "fi-bcm-business"), new java.text.SimpleDateFormat("yyyy-MM-dd").format(begin));
        }
        return null;
    }

    public static boolean checkParentIsLiquidation(Object orgId) {
        // Whether an organisation above the given one stands disposed (its latest business change is a disposal).
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "id,model,longnumber", new QFilter("id", "=", Long.valueOf(String.valueOf(orgId))).toArray());
        if (org == null || org.getString("longnumber") == null) {
            return false;
        }
        List<String> above = new ArrayList<>();
        String[] parts = org.getString("longnumber").split("!");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                sb.append('!');
            }
            sb.append(parts[i]);
            above.add(sb.toString());
        }
        if (above.isEmpty()) {
            return false;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter("model", "=", org.getLong("model"))
                .and(new QFilter("longnumber", "in", above)).toArray())) {
            ids.add(row.getLong("id"));
        }
        return anyDisposed(ids);
    }

    public static DynamicObjectCollection filterOrgsByVersion(DynamicObjectCollection members, FilterOrgStructParam filterOrgStructParam) {
        // The rows whose organisation is in force on the last day of the param's year and period.
        Date day = lastDay(filterOrgStructParam.getModelId(), filterOrgStructParam.getYearId(), filterOrgStructParam.getYearNumber(), filterOrgStructParam.getPeriodId());
        Set<Long> out = notEffectiveOn(idsOf(members), day);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : members) {
            if (!out.contains(row.getLong("id"))) {
                result.add(row);
            }
        }
        return result;
    }

    public static void filterVersionOrgTree(DynamicObjectCollection orgs, long modelId, long year, long period, long scene) {
        // Drops the organisations not in force on the last day of year year and period period.
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        Set<Long> out = notEffectiveOn(idsOf(orgs), lastDay(modelId, year, null, period));
        orgs.removeIf(row -> out.contains(row.getLong("id")));
    }

    public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long year, long period, long scene) {
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        Set<Long> out = notEffectiveOn(idsOf(orgs), lastDay(modelId, year, null, period));
        orgs.removeIf(row -> out.contains(row.getLong("id")));
    }

    public static List<Long> filterVersionOrgTreeNodes(Map<Long,IDNumberTreeNode> orgNodesFromCache, long modelId, Long scenarioId, String yearNum, Long periodId) {
        // The ids among the nodes whose organisation is not in force in year yearNum and period periodId.
        if (orgNodesFromCache == null || orgNodesFromCache.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(notEffectiveOn(orgNodesFromCache.keySet(), lastDay(modelId, null, yearNum, periodId)));
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(ArrayList<FilterOrgStructParam> structParams, List<Long> ids) {
        return getEffectiveOrgNameByPY((List<FilterOrgStructParam>) structParams, ids);
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(List<FilterOrgStructParam> structParams, List<Long> ids) {
        // Organisation id -> its row (id, number, name, simplename) with the name in force for the
        // scenario/year/period params; an organisation in force under none of them is left out.
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        if (structParams == null || structParams.isEmpty() || ids == null || ids.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> rows = new LinkedHashMap<>(ids.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number,name,simplename", new QFilter("id", "in", ids).toArray())) {
            rows.put(row.getLong("id"), row);
        }
        for (FilterOrgStructParam param : structParams) {
            Date day = lastDay(param.getModelId(), param.getYearId(), param.getYearNumber(), param.getPeriodId());
            Set<Long> out = notEffectiveOn(rows.keySet(), day);
            for (Map.Entry<Long, String> e : namesOn(param.getModelId(), rows.keySet(), day).entrySet()) {
                if (!out.contains(e.getKey()) && !result.containsKey(e.getKey())) {
                    DynamicObject row = rows.get(e.getKey());
                    row.set("name", e.getValue());
                    result.put(e.getKey(), row);
                }
            }
        }
        return result;
    }

    public static Map<Long,DynamicObject> getEffectiveOrgNameByPY(ArrayList<FilterOrgStructParam> structParams, ArrayList<Long> ids) {
        return getEffectiveOrgNameByPY((List<FilterOrgStructParam>) structParams, (List<Long>) ids);
    }

    public static List<DynamicObject> getOrgChangeRecords(List<Long> entityIds) {
        // The organisations with their business change records (one row per record).
        List<DynamicObject> result = new ArrayList<>();
        if (entityIds == null || entityIds.isEmpty()) {
            return result;
        }
        result.addAll(QueryServiceHelper.query(ENTITY, "id,number,name,bizchangerds.changetype changetype,bizchangerds.bizeffdate bizeffdate,bizchangerds.bizexpdate bizexpdate",
                new QFilter("id", "in", entityIds).toArray()));
        return result;
    }

    public static Map<String,String> getOrgNameByFYAndPeriod(String modelNumber, List<String> orgnumbers, String number, String periodnum, long scenarioId) {
        // Organisation number -> name in force for fiscal year number and period periodnum (numbers) of model modelNumber.
        Map<String, String> result = new LinkedHashMap<>(16);
        DynamicObject model = getModelFilter(modelNumber);
        if (model == null || orgnumbers == null || orgnumbers.isEmpty()) {
            return result;
        }
        long modelId = model.getLong("id");
        Map<Long, String> id2Number = new LinkedHashMap<>(orgnumbers.size() * 2);
        for (DynamicObject org : QueryServiceHelper.query(ENTITY, "id,number", new QFilter("model", "=", modelId).and(new QFilter("number", "in", orgnumbers)).toArray())) {
            id2Number.put(org.getLong("id"), org.getString("number"));
        }
        Date day = getFilterDay(false, model, number, periodByNumber(modelId, periodnum));
        for (Map.Entry<Long, String> e : namesOn(modelId, id2Number.keySet(), day).entrySet()) {
            result.put(id2Number.get(e.getKey()), e.getValue());
        }
        return result;
    }

    public static Map<String,String> getOrgNameByFYAndPeriod(String modelNumber, ArrayList<String> orgnumbers, String number, String periodnum, long scenarioId) {
        return getOrgNameByFYAndPeriod(modelNumber, (List<String>) orgnumbers, number, periodnum, scenarioId);
    }

    public static Map<Long,String> getOrgNameByFYAndPeriodById(String modelNumber, long orgId, String yearNum, String periodNum, long scenarioId) {
        // Organisation id -> name in force for fiscal year yearNum and period periodNum (numbers) of model modelNumber.
        DynamicObject model = getModelFilter(modelNumber);
        if (model == null) {
            return new LinkedHashMap<>(2);
        }
        long modelId = model.getLong("id");
        Set<Long> ids = new HashSet<>(2);
        ids.add(orgId);
        return namesOn(modelId, ids, getFilterDay(false, model, yearNum, periodByNumber(modelId, periodNum)));
    }

    public static List<Long> getOrgsByVersion(long modelId, long sceneId, String yearNum, long periodId, List<Long> orgIds) {
        // The given organisations that are NOT in force in fiscal year yearNum (number) and period periodId.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(notEffectiveOn(orgIds, lastDay(modelId, null, yearNum, periodId)));
    }

    public static Map<Long,DynamicObject> mapIdPeriod2Entity(long modelId) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(32);
        for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "id,number,name", new QFilter("model", "=", modelId).toArray())) {
            result.put(period.getLong("id"), period);
        }
        return result;
    }

    public static DynamicObjectCollection queryFYFirstDay(long modelId) {
        // The model's first fiscal year and period settings (startfy, beginyearofmonth, beginperiod).
        return QueryServiceHelper.query("bcm_model", "id,startfy,beginyearofmonth,beginperiod", new QFilter("id", "=", modelId).toArray());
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

    /**
     * Keeps in the list only the organisations the model has (in its merge structure); rows of the
     * task tree (from FROM_TASK, task status rows) name their organisation in entity.
     */
    public static void filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
        String orgField = FilterOrgStructParam.FROM_TASK.equals(param.getFrom()) ? "entity" : "id";
        List<Long> orgIds = new java.util.ArrayList<>(orgs.size());
        orgs.forEach(o -> orgIds.add(o.getLong(orgField)));
        Map<Long, String> effective = filterEffectiveOrgByMergeStruct(param, orgIds);
        orgs.removeIf(o -> !effective.containsKey(o.getLong(orgField)));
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

    private static Set<Long> idsOf(Collection<DynamicObject> rows) {
        Set<Long> ids = new HashSet<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static DynamicObject periodByNumber(long modelId, String number) {
        return QueryServiceHelper.queryOne("bcm_periodmembertree", "id,number,name",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", number)).toArray());
    }

    /*
     * An organisation with business change records (bizchangerds: bizeffdate, optional bizexpdate) is in
     * force on a day when one of its records covers the day; one without records is always in force. A
     * share member follows its base member (copyfrom).
     */
    private static Set<Long> notEffectiveOn(Collection<Long> orgIds, Date day) {
        Set<Long> out = new HashSet<>();
        if (orgIds == null || orgIds.isEmpty() || day == null) {
            return out;
        }
        Map<Long, Long> baseOf = new LinkedHashMap<>(orgIds.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,copyfrom", new QFilter("id", "in", new ArrayList<>(orgIds)).toArray())) {
            long copyfrom = row.get("copyfrom") == null ? 0L : row.getLong("copyfrom");
            baseOf.put(row.getLong("id"), copyfrom != 0L ? copyfrom : row.getLong("id"));
        }
        Set<Long> withRecords = new HashSet<>();
        Set<Long> inForce = new HashSet<>();
        for (DynamicObject r : QueryServiceHelper.query(ENTITY, "id,bizchangerds.bizeffdate bizeffdate,bizchangerds.bizexpdate bizexpdate",
                new QFilter("id", "in", new ArrayList<>(new HashSet<>(baseOf.values()))).toArray())) {
            Date eff = (Date) r.get("bizeffdate");
            if (eff == null) {
                continue;
            }
            withRecords.add(r.getLong("id"));
            Date exp = (Date) r.get("bizexpdate");
            if (!eff.after(day) && (exp == null || !exp.before(day))) {
                inForce.add(r.getLong("id"));
            }
        }
        for (Map.Entry<Long, Long> e : baseOf.entrySet()) {
            if (withRecords.contains(e.getValue()) && !inForce.contains(e.getValue())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** Whether one of the organisations' latest business change record (by effective date) is a disposal. */
    private static boolean anyDisposed(List<Long> orgIds) {
        if (orgIds.isEmpty()) {
            return false;
        }
        Map<Long, Date> latestDate = new LinkedHashMap<>(orgIds.size() * 2);
        Map<Long, String> latestType = new LinkedHashMap<>(orgIds.size() * 2);
        for (DynamicObject r : QueryServiceHelper.query(ENTITY, "id,bizchangerds.changetype changetype,bizchangerds.bizeffdate bizeffdate",
                new QFilter("id", "in", orgIds).toArray())) {
            Date eff = (Date) r.get("bizeffdate");
            long id = r.getLong("id");
            if (eff != null && (latestDate.get(id) == null || !eff.before(latestDate.get(id)))) {
                latestDate.put(id, eff);
                latestType.put(id, r.getString("changetype"));
            }
        }
        for (String type : latestType.values()) {
            if (kd.fi.bcm.common.enums.OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(type)
                    || kd.fi.bcm.common.enums.OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(type)
                    || kd.fi.bcm.common.enums.OrgBizChangeTypeEnum.sameControlParentDisposal.getValue().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
