/*
 * Moves effective-year-and-period settings between three places: a saved record's "effective"
 * entry, the form grid "entryentity", and a map from "rowIndex@yearId@applyType@yearScope" keys to
 * period id sets. Both loadEntitymember overloads fill the grid and store each row's period ids in
 * the page cache under "periodIds". beforeF7Select filters the year and period lookups and uses
 * that cache to preselect periods. getEffectiveInfo reads the grid back into the map and rejects
 * empty apply rows and overlapping rows. saveEffectiveInfo(DynamicObject, Map) expands the map
 * into one effective row per period. buildPeriodTxt turns the grid into summary text.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class EffectiveYearPeriodUtil {
    /**
     * Field keys of each grid row; entryentity names the grid itself.
     */
    private static final String applytypecol = "applytypecol";
    private static final String yearcol = "yearcol";

    private static final String periodcol = "periodcol";

    private static final String yearscopecol = "yearscopecol";

    private static final String entryentity = "entryentity";

    /** Orders "row index@..." keys by their row index as a number, so row 10 follows row 9. */
    private static final Comparator<String> BY_ROW_INDEX =
            Comparator.comparingInt((String k) -> Integer.parseInt(k.split("@")[0])).thenComparing(Comparator.naturalOrder());

    /**
     * Rebuilds the grid from a map in the shape getEffectiveInfo returns, one row per key, in
     * row-index order.
     */
    public static void loadEntitymember(IDataModel dataModel, IPageCache pageCache,Map<String, Set<Long>> effective) {
        // An empty or null map leaves the existing grid rows untouched.
        if (effective == null || effective.size() == 0) return;

        // 先清空eg
        dataModel.deleteEntryData(entryentity);

        // 去重，排序
        Map<String, Set<Long>> effectiveMap = new TreeMap<>(BY_ROW_INDEX);
        // Copies each period set so that later clearing or editing does not touch the caller's
        // map.
        effective.entrySet().forEach(entry -> {
            Set<Long> set = new HashSet<>(entry.getValue());
            effectiveMap.put(entry.getKey(),set);
        });

        dataModel.batchCreateNewEntryRow(entryentity,effectiveMap.size());
        DynamicObjectCollection dys = dataModel.getEntryEntity(entryentity);
        int index=0;
        Map<Integer, Set<Long>> cache = new HashMap<>(16);
        // Safe because the map is non-empty here, so at least one row was created; the type is
        // used to build the grid's multi-select period entries.
        DynamicObjectType periodColType = dys.get(0).getDynamicObjectCollection(periodcol).getDynamicObjectType();

        Set<String> yearIds=new HashSet<>();
        effectiveMap.keySet().forEach(k->{yearIds.add(k.split("@")[1]);});
        Map<Object, DynamicObject> years=new HashMap<>();
        // A row without a year carries the text "null" in its key; it is dropped here so the
        // remaining ids parse as longs.
        yearIds.remove("null");
        if(yearIds.size()>0) {
            years=BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number",
                    new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());}
        Collection<DynamicObject> periodDys=new HashSet<>();
        for(Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()){
            DynamicObject dynamicObject = dys.get(index);
            String[] split = entry.getKey().split("@");
            // Looks up the year object by the parsed Long id from the key; "null" leaves the year
            // empty.
            dynamicObject.set(yearcol, split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
            dynamicObject.set(applytypecol,split[2]);
            dynamicObject.set(yearscopecol,split[3]);
            Set<Long> periodIds = entry.getValue();
            if(periodIds.size()>0){
            // Each row has its own query; periods come back ordered by number.
            periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
                    "id, name, number", new QFBuilder("id", "in", periodIds).toArray(),"number"
                            ).values();}

            DynamicObjectCollection periods = new DynamicObjectCollection();

            for (DynamicObject p : periodDys) {
                DynamicObject tmp = new DynamicObject(periodColType);
                tmp.set(0, p.getLong("id"));
                tmp.set(1, p);
                periods.add(tmp);
            }
            // A row with no periods gets null rather than an empty collection.
            dynamicObject.set(periodcol, periods.size()==0?null: periods );

            // Maps row index to period ids so beforeF7Select can preselect them for that row.
            cache.put(index,periodIds);
            index++;
            // Clearing here stops a later row that has no period ids from reusing this row's
            // loaded periods.
            periodDys.clear();
        }
        pageCache.put("periodIds",ObjectSerialUtil.toByteSerialized(cache));
    }


    /**
     * Rebuilds the grid from a saved record's effective entry, where each period is stored as its
     * own row sharing a seq.
     */
    public static void loadEntitymember(IDataModel dataModel, IPageCache pageCache,long id, String entityName) {
        //1 加载单据的有效性分录
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, entityName, "effective.seq, effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope");
        if (entity == null) {
            return;
        }
        DynamicObjectCollection doc = entity.getDynamicObjectCollection("effective");
        if (doc.isEmpty()) {
            return;
        }
        // 先清空eg
        dataModel.deleteEntryData(entryentity);
        //2 有效性按照seq,year分组后将年期间显示到页面
        Map<String, List<DynamicObject>> map = new TreeMap<>(BY_ROW_INDEX);
        for (DynamicObject dy : doc) {
            int group = dy.getInt("seq");
            // A row without a year uses id 0, so yearless rows with the same seq fall into one
            // group.
            long yearId = dy.get("effectiveyear") == null ? 0L : dy.getLong("effectiveyear.id");
            // The group key has only two parts, "seq@yearId"; BY_ROW_INDEX orders by seq alone and
            // breaks ties by the full key text.
            List<DynamicObject> list = map.get(group + "@" + yearId);
            if (list == null) {
                list = new ArrayList<>();
                map.put(group + "@" + yearId, list);
            }
            list.add(dy);
        }
        int size = map.size();
        dataModel.batchCreateNewEntryRow(entryentity,size);
        DynamicObjectCollection dys = dataModel.getEntryEntity(entryentity);
        int index = 0;
        Map<Integer, Set<Long>> cache = new HashMap<>(16);
        // The entry is non-empty here, so the map and the grid each have at least one row.
        DynamicObjectType periodColType = dys.get(0).getDynamicObjectCollection(periodcol).getDynamicObjectType();
        for (List<DynamicObject> list : map.values()) {
            DynamicObject dynamicObject = dys.get(index);

            dynamicObject.set(applytypecol, list.get(0).getString("applytype"));
            // An empty stored year scope is shown as THISYEAR.
            dynamicObject.set(yearscopecol, StringUtils.isEmpty(list.get(0).getString("yearscope")) ? YearScopeEnum.THISYEAR.getValue() : list.get(0).getString("yearscope"));
            // Every row in a group shares the year from the key, so the first row's year stands
            // for all of them.
            dynamicObject.set(yearcol, list.get(0).getDynamicObject("effectiveyear"));

            DynamicObjectCollection periods = new DynamicObjectCollection();
            Set<Long> periodIds = new HashSet<>();
            // Orders periods by their number text; the comparator returns only the sign of
            // compareTo.
            list.sort((o1, o2) -> {
                //重新按照期间排序
                String o1PeriodNumber = o1.getDynamicObject("effectiveperiod").getString("number");
                String o2PeriodNumber = o2.getDynamicObject("effectiveperiod").getString("number");
                return Integer.compare(o1PeriodNumber.compareTo(o2PeriodNumber), 0);
            });
            list.forEach(l->{
                // A stored row without a period becomes id 0 with no period object; getRowMap and
                // buildPeriodTxt both handle that pair.
                long periodId = l.getDynamicObject("effectiveperiod") == null ? 0L : l.getDynamicObject("effectiveperiod").getLong("id");
                periodIds.add(periodId);
                DynamicObject tmp = new DynamicObject(periodColType);
                tmp.set(0, periodId);
                tmp.set(1, l.getDynamicObject("effectiveperiod"));
                periods.add(tmp);
            });
            dynamicObject.set(periodcol, periods);
            // Repeats the period-id cache for beforeF7Select, keyed by grid row index.
            cache.put(index,periodIds);
            index++;
        }
        pageCache.put("periodIds",ObjectSerialUtil.toByteSerialized(cache));
    }

    /**
     * 从分录读取并校验有效性信息
     */
    public static Map<String, Set<Long>> saveEffectiveInfo(IDataModel dataModel) {

        DynamicObjectCollection docs = dataModel.getEntryEntity(entryentity);
        return getEffectiveInfo(docs);
    }


    /**
     * Returns keys of the form "rowIndex@yearId@applyType@yearScope" in a plain TreeMap. This
     * ordering is text order, so "10@..." sorts before "2@...".
     */
    public static Map<String, Set<Long>> getEffectiveInfo(DynamicObjectCollection docs) {
        Map<String, Set<Long>> effective = new TreeMap<>();
        Set<Long> periodIds;
        DynamicObject sel;
        List<Map<String, Object>> checkUp = new ArrayList<>(docs.size());
        for (int i = 0; i < docs.size(); i++) {

            sel = docs.get(i);
            // An apply row (type "1") must name a year or at least one period; exception rows may
            // leave both empty.
            if ((sel.getDynamicObject(yearcol)==null)
                    &&sel.getDynamicObjectCollection(periodcol).isEmpty()
                    &&(sel.getString(applytypecol).equals("1"))){
                throw new KDBizException(ResManager.loadKDString("适用财年和期间不能全为空。",
                        "EffectiveYearPeriodUtil_0", "fi-bcm-formplugin"));
            }

            String applytype = sel.getString(applytypecol);
            String yearscope = sel.getString(yearscopecol);
            // The year id goes into the key, and the year number is used for range comparison.
            String yearId = sel.getDynamicObject(yearcol) == null ? null : sel.getDynamicObject(yearcol).getString("id");
            String yearNum = sel.getDynamicObject(yearcol) == null ? null : sel.getDynamicObject(yearcol).getString("number");
            periodIds = new HashSet<>();
            // The period set is put in the map before getRowMap fills it, so the returned map sees
            // the ids that getRowMap adds.
            effective.put(i + "@" + yearId + "@" + applytype + "@" + yearscope, periodIds);
            Map<String, Object> temp = getRowMap(yearscope, yearNum, sel.getDynamicObjectCollection(periodcol), periodIds);

            // Each row is checked against every earlier row, so any overlapping pair is reported
            // when its later row is read. Apply type plays no part in this test.
            for (Map<String, Object> check : checkUp) {
                String sourceType = temp.get("type").toString();
                String targetType = check.get("type").toString();
                String sourceYear = temp.get("year").toString();
                String targetYear = check.get("year").toString();
                Set<String> sourcePeriod = (Set<String>) temp.get("period");
                Set<String> targetPeriod = (Set<String>) check.get("period");
                // Year ranges clash if either row covers all years or sourceIsInTarget finds them
                // intersecting. Periods then clash if they share an id or either covers all
                // periods. removeAll only changes the set when it returns true, and in that case
                // the method throws.
                if ("ALL".equals(sourceType) || "ALL".equals(targetType) || sourceIsInTarget(sourceType, targetType, sourceYear, targetYear)) {
                    if (sourcePeriod.removeAll(targetPeriod) || sourcePeriod.contains("ALL") || targetPeriod.contains("ALL")) {
                        //校验前后交集会报错
                        throw new KDBizException(ResManager.loadKDString("财年期间组合存在重复行，请检查。",
                                "EffectiveYearPeriodUtil_1", "fi-bcm-formplugin"));
                    }
                }
            }
            //整体封装完后将这一行的规则set给下一行界面做比较
            checkUp.add(temp);
        }
        return effective;
    }


    /**
     * 源行的财年是否落在目标行的财年范围内
     */
    private static boolean sourceIsInTarget(String sourceType, String targetType, String sourceYear, String targetYear) {
        if (sourceYear.equals(targetYear)) {
            return true;
        }
        if (sourceYear.compareTo(targetYear) > 0) {
            return ">=".equals(targetType) || "<=".equals(sourceType);
        } else {
            return "<=".equals(targetType) || ">=".equals(sourceType);
        }
    }

    /**
     * Converts a grid row into the overlap-check form: a range type, a year number ("" when there
     * is no year), and a set of period ids as text. As a side effect, it adds the row's period ids
     * to periodIds.
     */
    private static Map<String, Object> getRowMap(String yearscope, String yearNum, DynamicObjectCollection periods, Set<Long> periodIds) {
        Map<String, Object> map = new HashMap<>(16);
        String type = "ALL";
        Set<String> period = new HashSet<>(Collections.singletonList("ALL"));
        // Year scope "2" maps to "=", "3" to "<=" and "4" to ">=". Any other value means the row
        // covers all years.
        switch (yearscope) {
            case "2":
                type = "=";
                break;
            case "3":
                type = "<=";
                break;
            case "4":
                type = ">=";
                break;
            default:
                break;
        }

        // Without periods the row keeps the "ALL" marker. With periods, the marker is replaced by
        // the actual ids, and ids that cannot be resolved leave the set empty, which matches no
        // concrete period.
        if (!periods.isEmpty()) {
            period.clear();
            for (DynamicObject temp : periods) {
                Long periodId=(Long)temp.get(0);
                // Id 0 means the id was not filled in; the id then comes from the period object,
                // or null is added when there is no object.
                if (periodId!=0) {
                    periodIds.add(periodId);
                }else{
                    if  (temp.get(1)!=null){
                        periodId=((DynamicObject) temp.get(1)).getLong("id");
                    }
                    periodIds.add(temp.get(1) == null ? null : periodId);
                }

                // The id of the fbasedataid object takes precedence; otherwise a non-zero resolved
                // id is used.
                if (temp.getDynamicObject("fbasedataid") != null) {
                    period.add(temp.getDynamicObject("fbasedataid").getString("id"));
                }else if(periodId != null && periodId !=0){
                    period.add(String.valueOf(periodId));
                }
            }
        }
        map.put("type", type);
        map.put("year", yearNum == null ? "" : yearNum);
        map.put("period", period);

        return map;
    }

    /**
     * A null map leaves the record's entry unchanged; otherwise the entry is replaced entirely.
     */
    public static void saveEffectiveInfo(DynamicObject dy, Map<String, Set<Long>> effectiveMap) {
        if (effectiveMap != null) {
            DynamicObjectCollection effectives = dy.getDynamicObjectCollection("effective");
            effectives.clear();

            DynamicObjectType effectiveType = effectives.getDynamicObjectType();
            //2 每个分组按期间拆成多行，无期间时保留一行
            Map<String, Set<Long>> tmp = new TreeMap<>();
            effectiveMap.entrySet().forEach(entry -> {
                Set<Long> set = new HashSet<>(entry.getValue());
                tmp.put(entry.getKey(),set);
            });
            tmp.forEach((yearId,periodIds)->{
                String[] split = yearId.split("@");
                // A group without periods still writes one row with an empty period, so that the
                // year and scope are kept.
                if (periodIds.isEmpty()) {
                    DynamicObject effective = new DynamicObject(effectiveType);
                    effective.set("seq", split[0]);
                    effective.set("effectiveyear", split[1].equals("null") ? null : split[1]);
                    effective.set("effectiveperiod", null);
                    effective.set("applytype", split[2]);
                    effective.set("yearscope", split[3]);
                    effectives.add(effective);
                }
                // Each period id adds one row that repeats the group's seq, year, apply type and
                // scope. For example, a key with three ids produces three rows.
                periodIds.forEach(periodId->{
                    DynamicObject effective = new DynamicObject(effectiveType);
                    effective.set("seq", split[0]);
                    effective.set("effectiveyear", split[1].equals("null") ? null : split[1]);
                    effective.set("effectiveperiod", periodId);
                    effective.set("applytype", split[2]);
                    effective.set("yearscope", split[3]);
                    effectives.add(effective);
                });
            });

        }

    }

    /**
     * All lookups are limited to leaf members of the model that are not label storage type. Year
     * lookups exclude CurrentYear and LastYear; period lookups also exclude the three relative
     * period numbers.
     */
    public static void beforeF7Select(BeforeF7SelectEvent event, long modelId, String key, IDataModel dataModel, IPageCache pageCache) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isleaf", "=", true);
        filter.and("storagetype", "!=", StorageTypeEnum.LABEL.getOIndex());
        if (yearcol.equals(key)) {
            filter.and("number", "<>", "CurrentYear");
            filter.and("number", "<>", "LastYear");
        } else if (periodcol.equals(key)) {
            //界面只能看到所在场景包含的期间
            if (pageCache.get("SCENARIO_ID") != null) {
                Long scenarioid = Long.parseLong(pageCache.get("SCENARIO_ID"));
                Set<String> sceneperiodNums = new HashSet<>(16);
                DimensionServiceHelper.getScenePeriod(modelId,scenarioid).forEach(dyn -> sceneperiodNums.add(dyn.getDynamicObject("fbasedataid").getString("number")));
                filter.and("number", "in", sceneperiodNums);
            }
            filter.and("number", "<>", "CurrentPeriod");
            filter.and("number", "<>", "LastPeriod");
            filter.and("number", "<>", "LastPeriodX");
        }

        //标准列表过滤
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), null));
        //F7 回显
        String periodIdsStr = pageCache.get("periodIds");
        // Preselection applies only to the period column and only when a loader has cached ids. A
        // row index that is missing from the cached map gets no preselection.
        if (periodIdsStr != null &&  periodcol.equals(key)) {
            Map<Integer, Set<Long>> map = (Map<Integer, Set<Long>>) ObjectSerialUtil.deSerializedBytes(periodIdsStr);
            Set<Long> periodIds = map.get(dataModel.getEntryCurrentRowIndex(entryentity));
            if (periodIds != null) {
                showParameter.setSelectedRows(periodIds.toArray());
            }
        }
    }

    /**
     * Builds text with one segment per grid row, each ending in ';'. A segment joins, without
     * separators, the apply or exception label, the year name, the scope name, and then the period
     * names or the "all periods" text.
     */
    public static String buildPeriodTxt(IDataModel dataModel, long modelid) {
        DynamicObjectCollection docs = dataModel.getEntryEntity(entryentity);
        // Loads every period of the model once so that each row's ids can be resolved through the
        // map.
        Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
                "id, name, number", new QFBuilder("model", "in", modelid).toArray(),"number").values();
        Map<Long, DynamicObject> periodmap = new HashMap<>();
        periodDys.forEach(period -> periodmap.put(period.getLong("id"), period));
        StringBuilder periodTxt = new StringBuilder();

        for (DynamicObject sel : docs) {
            periodTxt.append(sel.getString(applytypecol).equals("1") ? ResManager.loadKDString("适用", "EffectiveYearPeriodUtil_2", "fi-bcm-formplugin") : ResManager.loadKDString("例外", "EffectiveYearPeriodUtil_3", "fi-bcm-formplugin"));
            periodTxt.append(sel.getDynamicObject(yearcol)==null?"":sel.getDynamicObject(yearcol).getString("name"));
            periodTxt.append(YearScopeEnum.getEnumByType(sel.getString(yearscopecol)).getName());
            if (sel.getDynamicObjectCollection(periodcol).isEmpty()) {
                periodTxt.append(ResManager.loadKDString("所有期间", "EffectiveYearPeriodUtil_4", "fi-bcm-formplugin"));
            } else {
                sel.getDynamicObjectCollection(periodcol).forEach(p -> {
                            Long periodId=(Long)p.get(0);
                    // A non-zero id is resolved through the model's periods. Id 0 falls back to
                    // the period object's name, or to the "all periods" text when there is no
                    // object.
                    if (periodId != 0) {
                        periodTxt.append(periodmap.get(p.get(0)).getString("name"));
                    }
                    else{
                        if  (p.get(1)!=null){
                            periodTxt.append(((DynamicObject) p.get(1)).getString("name"));}
                        else{
                             periodTxt.append(ResManager.loadKDString("所有期间","EffectiveYearPeriodUtil_4","fi-bcm-formplugin"));
                         }
                    }
                        }
                );
            }
            periodTxt.append(';');
        }

        return periodTxt.toString();
    }
}
