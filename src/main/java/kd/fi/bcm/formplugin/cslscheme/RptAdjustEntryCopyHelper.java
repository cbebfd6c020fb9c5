/*
 * Gathers static lookups used when copying report adjustment entries with currency conversion. One
 * group reads model-level settings: the entry exchange config row, and the account exchange types
 * and change-type change ways by number. The user-defined rate path works in three steps. First it
 * loads the formulas of the model that apply to a scenario, year and period. Next it groups them
 * by execution order. Last, it resolves a rate number for a source to target currency path. The
 * multi-currency scheme lookup returns the currency ids of the first scheme that hits an org and
 * business type.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * 报表分录复制逻辑实现取值
 */
public class RptAdjustEntryCopyHelper {


    /**
     * Returns at most one row; queryOne gives null when the model has no bcm_entryexchange record.
     */
    public static DynamicObject queryEntryExChange(long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_entryexchange",
                "account,changetype,mycompany,internalcompany,multigaap,audittrail," +
                        "dim1,dim2,dim3,dim4,dim5,dim6", new QFilter[] { qFilter });
    }
    
    /**
     * 判断当前模型是否应用今日汇率
     */
    public static boolean isEntryExchangeRate(long modelId) {
        // The model id is not read; every model gets true.
        return true;
    }


    /**
     * Collects leaf currency members of the model as DimMember objects of the Currency dimension.
     * Members with status 'E' and the four listed numbers are left out.
     */
    private static List<DimMember> getCurrencyResultList(long modelId) {
        List<DimMember> currencyList = Lists.newArrayList();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isleaf", "=", true);
        filter.and(new QFilter("status", "<>", 'E'));
        filter.and(new QFilter("number", "<>", "EC"));
        filter.and(new QFilter("number", "<>", "DC"));
        filter.and(new QFilter("number", "<>", "PC"));
        filter.and(new QFilter("number", "<>", "CNone"));
    
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_currencymembertree",
                "id, name, number", new QFilter[] { filter });
        for (DynamicObject obj : col) {
            // Each member gets its own Dimension instance that carries only the Currency dimension
            // number.
            Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
            DimMember memb = new DimMember(obj.getString("name"), obj.getString("number"), null, dim);
            currencyList.add(memb);
        }
        return currencyList;
    }



    /**
     * 自定义汇率计算
     * @param yearAndScenAndPeriod 年、场景、期间维度成员
     * @param scopeMap 维度范围信息
     * @param seqUserDefGroupNotFilter 按优先级分组的自定义汇率公式
     * @return 自定义汇率编码
     */
    public static String getConvertRateNumber4UserDef(Long modelId,
            Map<String, Pair<Long, String>> yearAndScenAndPeriod, Map<String, String[]> scopeMap, String orgId,
            String orgNumber, Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter, Long srcCurrencyId,
            String srcCurrencyNum, Long targetCurrencyId, String targetCurrencyNum) {
        // 当前模型下无自定义汇率公式
        if (modelId == 0 || scopeMap == null || scopeMap.isEmpty()) {
            return null;
        }
        //取币别路径
        List<Pair<Long, String>> cvtPaths = getCvtPath(srcCurrencyId, srcCurrencyNum, targetCurrencyId, targetCurrencyNum).toList();
        // The path holds two pairs, source then target. getCvtPath loads the source number when it
        // is null.
        Pair<Long, String> model = Pair.onePair(modelId, QueryDimensionServiceHelper.getModelNumber(modelId));
        Pair<Long, String> entity = Pair.onePair(Long.parseLong(orgId), orgNumber);
        // Fiscal year, period and scenario are read from the map by their preset keys; a missing
        // key passes null for that dimension.
        return ConvertServiceHelper.getUserDefindedRateNumber(cvtPaths, model, entity,
                yearAndScenAndPeriod.get(PresetConstant.FY_DIM),
                yearAndScenAndPeriod.get(PresetConstant.PERIOD_DIM),
                yearAndScenAndPeriod.get(PresetConstant.SCENE_DIM), scopeMap, seqUserDefGroupNotFilter);
    }

    /**
     * Builds the two-step conversion path as id/number pairs in source, target order. Only the
     * source number is filled in from the cache when missing; a null target number is kept.
     */
    public static PairList<Long, String> getCvtPath(Long srcCurrencyId, String srcCurrencyNum, Long targetCurrencyId, String targetCurrencyNum){
        //源币别
        PairList<Long, String> path = new PairList<>();
        if (srcCurrencyNum == null){
            srcCurrencyNum = BusinessDataServiceHelper.loadSingleFromCache(srcCurrencyId,"bcm_currencymembertree","number").getString("number");
        }
        path.addPair(srcCurrencyId, srcCurrencyNum);
        path.addPair(targetCurrencyId, targetCurrencyNum);
        return path;
    }
    /**
     * 获取按优先级分组的自定义汇率公式
     * @return 自定义汇率公式按顺序组成的key(优先级)，Map的value
     */
    public static Map<Integer, List<DynamicObject>> getSeqGroupNotFilter(Long modelId, Map<String, Pair<Long, String>> yearAndScenAndPeriod) {
        // Each of the three map entries must be present, since .p1 is read from it directly.
        List<DynamicObject> userDefindedList = getUserDefindedList(modelId,
                yearAndScenAndPeriod.get(PresetConstant.FY_DIM).p1,
                yearAndScenAndPeriod.get(PresetConstant.SCENE_DIM).p1,
                yearAndScenAndPeriod.get(PresetConstant.PERIOD_DIM).p1);
        // A null list means one of the ids was null; the null is passed on rather than an empty
        // map.
        if (userDefindedList == null) {
            return null;
        }
        return createSeqGroup(userDefindedList);
    }


    public static List<DynamicObject> getUserDefindedList(Long modelId, Long yearId, Long scenarioId, Long periodId) {
        // Without a full year, scenario and period the formulas cannot be filtered, so null is
        // returned instead of a list.
        if  (scenarioId == null || yearId == null || periodId == null){
            return null;
        }
        SimpleVo sceneSimple = SimpleVo.newOne(null, scenarioId);
        SimpleVo fySimple = SimpleVo.newOne(null, yearId);
        SimpleVo periodSimple = SimpleVo.newOne(null, periodId);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // The key ties the cached list to the model and the scenario, year and period ids. A later
        // call with the same key returns the stored list without running the loader.
        String key = "userdefinedformula" + "|" + modelId + "|" + scenarioId + yearId + periodId;

        List<DynamicObject> udfs = GlobalCacheServiceHelper.getOrLoadNode(key, ()  -> {
            // All fields of the formula entity are loaded, so later consumers can read any
            // property without reloading.
            DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula", String.join(",",EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet()), qf.toArray());
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            List<DynamicObject> list = new ArrayList<>(20);
            Collections.addAll(list, udfstmp);
            // A formula is dropped when it names a different scenario, or when isApply says it is
            // not effective for this year and period. A formula with no scenario survives the
            // first test.
            list.removeIf(udf -> {
                DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
                if (udf.getDynamicObject("scenario") != null
                        && udf.getDynamicObject("scenario").getLong("id") != sceneSimple.id || !ConvertDifferenceHandle.isApply(fySimple.id, periodSimple.id, effectives, yearIdsList)) {
                    return true;
                }
                return false;
            });
            return list;

        });
        return udfs;


    }

    /**
     * 列表中的公式会有优先级,相同优先级表示可同时计算,该方法按优先级排序组装
     */
    public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> udfsClone) {
        // A TreeMap keeps the groups in ascending execution order. For example, formulas with
        // orders 2, 1, 2 give {1:[second], 2:[first, third]}, and input order is kept inside each
        // group.
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        for (DynamicObject dy : udfsClone) {
            // getInt supplies the grouping key, so formulas with equal executionorder values share
            // a list and count as one priority level.
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.get(priority);
            if (list == null) {
                list = new ArrayList<>();
                seqGroup.put(priority, list);
            }
            list.add(dy);
        }
        return seqGroup;
    }
    

    /**
     * 查询科目的折算类型及变动类型的变动方式
     */
    public static Map getAcctTypeAndChangeWay(Long modelId, List<String> acctNums, List<String> changeTypeNums) {
        // The result is a raw map with up to two entries: "Account" maps number to ExchangeEnum,
        // and "ChangeType" maps number to ChangewayEnum.
        Map acctTypeAndChangeWayMap = new HashMap<>();
        // An empty number list skips the query, and the "Account" key is then absent rather than
        // mapped to an empty map.
        if (!acctNums.isEmpty()) {
            Map<String, ExchangeEnum> acctExchangeMap = new HashMap<>();
            executeQuery(modelId, "bcm_accountmembertree", "number,exchange",
                    acctNums::toArray, e -> {
                        ExchangeEnum ee = acctExchangeMap.put(e.getString("number"),
                                ExchangeEnum.getExchangeEnumByIndex(e.getString("exchange")));
                    });
            acctTypeAndChangeWayMap.put("Account", acctExchangeMap);
        }

        // The change-way map is built only when the model has a change-type dimension and numbers
        // were given. Otherwise the "ChangeType" key is absent.
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId)) && !changeTypeNums.isEmpty()) {
            Map<String, ChangewayEnum> changeTypeMap = new HashMap<>();
            executeQuery(modelId, "bcm_changetypemembertree", "number,changeway",
                    changeTypeNums::toArray, e -> {
                        ChangewayEnum ce = changeTypeMap.put(e.getString("number"),
                                ChangewayEnum.getChangewayEnumByIndex(e.getString("changeway")));
                    });
            acctTypeAndChangeWayMap.put("ChangeType", changeTypeMap);
        }

        return acctTypeAndChangeWayMap;

    }

    public static void executeQuery(Long modelId, String entity, String fields,
            Supplier<Object[]> filterVals, Consumer<DynamicObject> cs) {
        // Loads the rows through the cache, filtered by model and by the numbers from the
        // supplier, and passes each loaded row to the consumer. Rows come out in the cache map's
        // value order.
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(entity, fields,
                new QFBuilder().add("model", "=", modelId).add("number", "in", filterVals.get()).toArray()).values();
        coll.forEach(e -> cs.accept(e));
    }

    /**
     * 取命中的多币种互转分录方案的币别
     */
    public static Set<Long> getMultipleCurrency(long modelId, long orgId, String businessType) {
        // Schemes are checked in the order the config returns them, and only the first one hit by
        // the org and business type is used.
        Optional<AdjustCvtCurrencyScheme> schemeOp = AdjustEntryConfig.get()
                .getAdjustCvtCurrencySchemes(modelId).stream()
                .filter(scheme -> scheme.ishit(orgId, businessType)).findFirst();
        if (schemeOp.isPresent()) {
            return schemeOp.get().getCurIds();
        } else {
            // No matching scheme yields an empty set, never null.
            return Collections.emptySet();
        }
    }
    
    
}
