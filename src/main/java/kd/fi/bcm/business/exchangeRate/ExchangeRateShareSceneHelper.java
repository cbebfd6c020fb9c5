package kd.fi.bcm.business.exchangeRate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;

import kd.fi.bcm.common.model.ResultBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.model.FixedItem;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Rate plans (entity members of the rate dimension, bcm_entitymembertree) can share their rates
 * across several scenes (issharescene, scenes in bcm_rateplanscenes by rateplan). Rate accounts are
 * the account members under ExchangeRate of the model.
 */
public class ExchangeRateShareSceneHelper {

    private static final String RATE_PLAN_SCENES = "bcm_rateplanscenes";
    private static final String DATA_STATUS = "datastatus";

    private static DynamicObject ratePlan(Long id) {
        if (id == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,issharescene,model",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    private static Long toLong(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The scenes to check or write for the plan and scene: all shared scenes, or just the scene. */
    private static Set<Long> scenesOf(Long entityId, Long sceneId) {
        if (entityId != null && sceneId != null && isInRateShare(entityId.toString(), sceneId.toString())) {
            return getRateShareSceneIds(entityId);
        }
        Set<Long> scenes = new HashSet<>(2);
        if (sceneId != null) {
            scenes.add(sceneId);
        }
        return scenes;
    }

    /** Whether the user may write every scene the rate goes to (all shared scenes of the plan). */
    public static boolean hasWritePermInAllScene(Long modelId, Long entityId, Long sceneId, Long periodId) {
        Set<Long> scenes = scenesOf(entityId, sceneId);
        if (scenes.isEmpty()) {
            return true;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_scenemembertree", "id,dimension",
                new QFilter[]{new QFilter("id", "in", scenes)});
        for (DynamicObject row : rows) {
            long dimensionId = row.getLong("dimension");
            Integer perm = MemberPermHelper.getMemberPermission("bcm_scenemembertree", dimensionId, modelId).get(row.getLong("id"));
            int value = perm == null ? MemberPermHelper.getDefaultPermValue(dimensionId) : perm.intValue();
            if (value != PermEnum.READWRITE.getValue()) {
                return false;
            }
        }
        return true;
    }

    /** Whether the plan shares its rates and the scene is one of its shared scenes. */
    public static boolean isInRateShare(String entityIdText, String sceneIdText) {
        Long entityId = toLong(entityIdText);
        Long sceneId = toLong(sceneIdText);
        if (entityId == null || sceneId == null || !Boolean.TRUE.equals(isOpenRateShare(entityIdText))) {
            return false;
        }
        return getRateShareSceneIds(entityId).contains(sceneId);
    }

    /** Whether the rate plan has scene sharing switched on. */
    public static Boolean isOpenRateShare(String entityIdText) {
        DynamicObject plan = ratePlan(toLong(entityIdText));
        return plan != null && plan.getBoolean("issharescene");
    }

    /** The given rate columns plus the model's user-defined rate columns (lower case). */
    public static List<String> getAllrateColumns(Long modelId, String[] rateColumns) {
        List<String> columns = new ArrayList<>(Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
        for (String column : ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId == null ? 0L : modelId)) {
            if (!columns.contains(column)) {
                columns.add(column);
            }
        }
        return columns;
    }

    public static List<String> getAllrateColumns(long modelId, String[] allColumns) {
        return getAllrateColumns(Long.valueOf(modelId), allColumns);
    }

    /** The model's user-defined rate accounts (number, name), ordered by dseq. */
    public static DynamicObjectCollection getUserDefinedRateAccount(Long modelId) {
        DynamicObjectCollection all = getAllRateAccount(modelId == null ? 0L : modelId);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : all) {
            if (ExchageRateServiceHelper.isuserdefinedAcctWithIgnoreCase(row.getString("number"))) {
                result.add(row);
            }
        }
        return result;
    }

    /** All rate accounts of the model: the account members under ExchangeRate, by dseq. */
    public static DynamicObjectCollection getAllRateAccount(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent.number", "=", "ExchangeRate"));
        return QueryServiceHelper.query("bcm_accountmembertree", "id,number,name", new QFilter[]{filter}, "dseq");
    }

    /** The shared scenes (id, number, name) of the rate plan. */
    public static DynamicObjectCollection getShareScenes(Long id) {
        Set<Long> sceneIds = getRateShareSceneIds(id);
        if (sceneIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("bcm_scenemembertree", "id,number,name",
                new QFilter[]{new QFilter("id", "in", sceneIds)}, "dseq");
    }

    /** The plans among the given ones whose period is open in the scene (in all shared scenes). */
    public static Set<Long> checkRatePeriodSceneOpen(Long modelId, Set<Long> entityIds, Long sceneId, Long yearId, Long periodId) {
        Set<Long> open = new HashSet<>(entityIds == null ? 0 : entityIds.size() * 2);
        if (entityIds == null) {
            return open;
        }
        for (Long entityId : entityIds) {
            if (checkRateSharePeriodSceneOpen(modelId == null ? 0L : modelId, entityId, sceneId, yearId, periodId)) {
                open.add(entityId);
            }
        }
        return open;
    }

    /** The rate columns a rate row carries. */
    private static final String[] RATE_COLUMNS = {"periodend", "average", "userdefine", "beginyear", "boyaveragerate", "boyuserdefinedrate"};

    /**
     * The triangle (cross) rates of the item's rate table (bcm_exchagerate of its model, scenario, year, period and
     * organisation): two base pairs (bcm_trianglebaseinfo; a base's source is the currency's process member under TCF,
     * which shares the currency member's id) from the same source currency give the rate between their targets
     * (target1 -> target2 = rate2 / rate1, column by column); a derived row is marked with its base currency ("triangle")
     * and replaces an earlier derived row of its pair, never a row entered by hand. The number of rates derived.
     */
    public static ResultBox calcTriangleRate(FixedItem fixedItem) {
        ResultBox result = ResultBox.of();
        Set<String> basePairs = new HashSet<>(16);
        for (DynamicObject base : QueryServiceHelper.query("bcm_trianglebaseinfo", "source,target",
                new QFilter("model", "=", fixedItem.getModelId()).toArray())) {
            basePairs.add(base.getLong("source") + "|" + base.getLong("target"));
        }
        QFilter filter = new QFilter("model", "=", fixedItem.getModelId());
        filter.and(new QFilter("scene", "=", fixedItem.getScenarioId()));
        filter.and(new QFilter("fy", "=", fixedItem.getFyId()));
        filter.and(new QFilter("period", "=", fixedItem.getPeriodId()));
        if (fixedItem.getEntity() != null) {
            filter.and(new QFilter("entity", "=", fixedItem.getEntityId()));
        }
        DynamicObject[] rates = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_exchagerate",
                "id,model,scene,fy,period,entity,source,target,triangle," + String.join(",", RATE_COLUMNS), filter.toArray());
        Map<String, DynamicObject> byPair = new HashMap<>(16);
        List<DynamicObject> bases = new ArrayList<>(8);
        for (DynamicObject rate : rates) {
            String pair = rate.getLong("source.id") + "|" + rate.getLong("target.id");
            byPair.put(pair, rate);
            if (basePairs.contains(pair)) {
                bases.add(rate);
            }
        }
        List<DynamicObject> derived = new ArrayList<>(8);
        Set<String> derivedPairs = new HashSet<>(8);
        for (DynamicObject from : bases) {
            for (DynamicObject to : bases) {
                if (from == to || from.getLong("source.id") != to.getLong("source.id")) {
                    continue;
                }
                String pair = from.getLong("target.id") + "|" + to.getLong("target.id");
                DynamicObject row = byPair.get(pair);
                if (!derivedPairs.add(pair) || (row != null && (row.getString("triangle") == null || row.getString("triangle").isEmpty()))) {
                    continue;
                }
                if (row == null) {
                    row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                    row.set("model", fixedItem.getModelId());
                    row.set("scene", fixedItem.getScenarioId());
                    row.set("fy", fixedItem.getFyId());
                    row.set("period", fixedItem.getPeriodId());
                    row.set("entity", fixedItem.getEntity() == null ? 0L : fixedItem.getEntityId());
                    row.set("source", from.getLong("target.id"));
                    row.set("target", to.getLong("target.id"));
                }
                for (String column : RATE_COLUMNS) {
                    java.math.BigDecimal base = from.getBigDecimal(column);
                    java.math.BigDecimal cross = to.getBigDecimal(column);
                    row.set(column, base == null || cross == null || base.signum() == 0 ? java.math.BigDecimal.ZERO
                            : cross.divide(base, 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros());
                }
                row.set("triangle", from.getString("source.number"));
                derived.add(row);
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(derived.toArray(new DynamicObject[0]));
        result.setData(derived.size());
        return result;
    }

    /** The shared scenes of the plan whose period scope holds the period. */
    public static Set<Long> getRateShare2ApplySceneInPeriod(Long entityId, Long periodId) {
        Set<Long> scenes = getRateShareSceneIds(entityId);
        if (scenes.isEmpty() || periodId == null) {
            return scenes;
        }
        DynamicObject plan = ratePlan(entityId);
        Set<Long> result = new LinkedHashSet<>(scenes.size() * 2);
        Map<Long, List<Long>> scopes = scopesOf(plan == null ? 0L : plan.getLong("model"), scenes);
        for (Long scene : scenes) {
            List<Long> scope = scopes.get(scene);
            if (scope == null || scope.isEmpty() || scope.contains(periodId)) {
                result.add(scene);
            }
        }
        return result;
    }

    private static Map<Long, List<Long>> scopesOf(long modelId, Set<Long> sceneIds) {
        Map<String, Long> ids = new HashMap<>(sceneIds.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query("bcm_scenemembertree", "id,number",
                new QFilter[]{new QFilter("id", "in", sceneIds)})) {
            ids.put(row.getString("number"), row.getLong("id"));
        }
        Map<Long, List<Long>> scopes = new HashMap<>(ids.size() * 2);
        ScenePeriodServiceHelper.getScenePeriodByModel(modelId, new ArrayList<>(ids.keySet())).forEach((number, periods) -> scopes.put(ids.get(number), periods));
        return scopes;
    }

    /** Whether the plan's period is open in the scene and, for a shared scene, in all shared scenes. */
    public static boolean checkRateSharePeriodSceneOpen(long modelId, Long entityId, Long sceneId, long yearId, long periodId) {
        return checkRateSharePeriodSceneOpen(modelId, entityId, sceneId, Long.valueOf(yearId), Long.valueOf(periodId));
    }

    /** The shared scene ids of the rate plan. */
    public static Set<Long> getRateShareSceneIds(Long value) {
        Set<Long> ids = new LinkedHashSet<>(8);
        if (value == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(RATE_PLAN_SCENES, "scene.id",
                new QFilter[]{new QFilter("rateplan", "=", value)})) {
            ids.add(row.getLong("scene.id"));
        }
        return ids;
    }

    public static boolean checkRateSharePeriodSceneOpen(long modelId, Long entityId, Long sceneId, Long yearId, Long periodId) {
        DynamicObject plan = ratePlan(entityId);
        if (plan == null || yearId == null || periodId == null) {
            return false;
        }
        String orgNumber = plan.getString("number");
        for (Long scene : scenesOf(entityId, sceneId)) {
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scene, yearId, periodId, DATA_STATUS)) {
                return false;
            }
        }
        return true;
    }

    /** Shared scene id -> the ids of its periods (its period scope) for the shared scenes of the plan. */
    public static HashMap<Long, Set<Long>> getRateShareScenePeriodIds(String entityIdText, String yearNumber) {
        HashMap<Long, Set<Long>> result = new HashMap<>(8);
        Long planId = toLong(entityIdText);
        Set<Long> scenes = getRateShareSceneIds(planId);
        if (scenes.isEmpty()) {
            return result;
        }
        DynamicObject plan = ratePlan(planId);
        scopesOf(plan == null ? 0L : plan.getLong("model"), scenes)
                .forEach((scene, periods) -> result.put(scene, new HashSet<>(periods)));
        return result;
    }

    /** The ids of the periods in the scene's period scope. */
    public static List getScenePeriodIds(String currentSceneId, String text) {
        Long sceneId = toLong(currentSceneId);
        if (sceneId == null) {
            return new ArrayList<Long>(0);
        }
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,number,model",
                new QFilter[]{new QFilter("id", "=", sceneId)});
        if (scene == null) {
            return new ArrayList<Long>(0);
        }
        List<Long> periods = ScenePeriodServiceHelper.getScenePeriodByModel(scene.getLong("model"),
                Arrays.asList(scene.getString("number"))).get(scene.getString("number"));
        return periods == null ? new ArrayList<Long>(0) : periods;
    }

    /**
     * Writes the rate rows of the item's organisation, scenario, year and period to the model's cube (or clears them when
     * isDelete), one cell per rate column (saveRateCells), under the members the rate import names (rateCellMembers).
     */
    public static void saveOlap4Rows(List<DynamicObject> rateRows, boolean isDelete, FixedItem ctx, Object sceneNumbers, OlapSourceEnum olapSourceEnum) {
        Map<String, String> fixed = new java.util.LinkedHashMap<>(8);
        if (ctx.getEntity() != null) {
            fixed.put("Entity", ctx.getEntityNum());
        }
        fixed.put("Year", ctx.getFyNum());
        fixed.put("Period", ctx.getPeriodNum());
        fixed.putAll(rateCellMembers(ctx.getModelId(), ctx.getModelNum()));
        java.util.Collection<String> scenes = sceneNumbers instanceof java.util.Collection
                ? new ArrayList<>((java.util.Collection<String>) sceneNumbers) : Arrays.asList(ctx.getScenarioNum());
        saveRateCells(ctx.getModelNum(), fixed, scenes, rateRows, getAllrateColumns(ctx.getModelId(), RATE_COLUMNS), isDelete, olapSourceEnum);
    }

    /**
     * The members of the other dimensions that the rate import (ExchangeRateMaintainImportPlugin.saveOlap) names in a rate
     * cell: AuditTrail ATNone, ChangeType EndingBalance, MultiGAAP PRCGAAP, DataSort Actual and MyCompany MCNone where the
     * model has them, the "None" members of the defined dimensions of a report model and of its user-defined dimensions.
     */
    private static Map<String, String> rateCellMembers(Long modelId, String modelNumber) {
        Map<String, String> members = new java.util.LinkedHashMap<>(8);
        if (kd.fi.bcm.common.cache.MemberReader.isExistAuditTrailDimension(modelNumber)) {
            members.put(kd.fi.bcm.common.enums.DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone");
        }
        if (kd.fi.bcm.common.cache.MemberReader.isExistChangeTypeDimension(modelNumber)) {
            members.put(kd.fi.bcm.common.enums.DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
        }
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "isspptmultrule, isspptdatasort, defineddim",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (model.getBoolean("isspptmultrule")) {
            members.put(kd.fi.bcm.common.enums.DimTypesEnum.MULTIGAAP.getNumber(), kd.fi.bcm.common.PresetConstant.RULE_MEMS.get(1));
        }
        if (model.getBoolean("isspptdatasort")) {
            members.put(kd.fi.bcm.common.enums.DimTypesEnum.DATASORT.getNumber(), "Actual");
        }
        if (kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.existsMyCompanyDim(modelId)) {
            members.put(kd.fi.bcm.common.enums.DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
        }
        kd.fi.bcm.common.enums.ApplicationTypeEnum app = kd.fi.bcm.business.dimension.helper.ModelServiceHelper.getModelApp(modelId);
        if (app == kd.fi.bcm.common.enums.ApplicationTypeEnum.RPT || app == kd.fi.bcm.common.enums.ApplicationTypeEnum.UNRPT
                || app == kd.fi.bcm.common.enums.ApplicationTypeEnum.PUB) {
            String definedDims = model.getString("defineddim");
            kd.fi.bcm.common.enums.dimension.SysDimensionEnum[] defined = {kd.fi.bcm.common.enums.dimension.SysDimensionEnum.Project,
                    kd.fi.bcm.common.enums.dimension.SysDimensionEnum.BusinessPartner, kd.fi.bcm.common.enums.dimension.SysDimensionEnum.MultiBook};
            for (int i = 0; i < defined.length; i++) {
                if (definedDims != null && definedDims.contains(String.valueOf(i + 1))) {
                    members.put(defined[i].getNumber(), defined[i].getShortnumber() + "None");
                }
            }
        }
        List<DynamicObject> userDefines = kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper.getUserDefineDim(modelId);
        Map<Long, String> userDims = new HashMap<>(8);
        userDefines.forEach(dim -> userDims.put(dim.getLong("id"), dim.getString("number")));
        if (!userDims.isEmpty()) {
            QFilter none = new QFilter("dimension", "in", userDims.keySet()).and("model", "=", modelId).and("level", "=", 2)
                    .and("issysmember", "=", 1).and("number", "like", "%None");
            for (DynamicObject member : QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension,number", new QFilter[]{none})) {
                members.put(userDims.get(member.getLong("dimension")), member.getString("number"));
            }
        }
        return members;
    }

    /** The rate account (Account member under ExchangeRate) a rate column is written to. */
    private static String rateAccount(String column) {
        switch (column) {
            case "periodend":
                return "ClosingRate";
            case "average":
                return "AverageRate";
            case "userdefine":
                return "UserdefinedRate";
            case "beginyear":
                return "BOYRate";
            case "boyaveragerate":
                return "BOYAverageRate";
            default:
                return column.startsWith("boyuserdefinedrate") ? "BOYUserdefinedRate" + column.substring("boyuserdefinedrate".length())
                        : "UserdefinedRate" + column.substring("userdefinedrate".length());
        }
    }

    /**
     * Writes rate rows to the cube: for each scene and rate column a cell of the fixed members, the column's rate
     * account and the row's currency pair (chosen, as no caller names the rate cells' members: Currency the source
     * currency, InternalCompany the target one), holding the rate, or nothing when isDelete.
     */
    static void saveRateCells(String cube, Map<String, String> fixedMembers, java.util.Collection<String> sceneNumbers, List<DynamicObject> rateRows,
            java.util.Collection<String> rateColumns, boolean isDelete, OlapSourceEnum olapSourceEnum) {
        List<kd.fi.bcm.common.Pair<String[], Object>> cells = new ArrayList<>(16);
        List<String> dims = new ArrayList<>(fixedMembers.keySet());
        dims.addAll(Arrays.asList("Scenario", "Account", "Currency", "InternalCompany"));
        for (DynamicObject row : rateRows) {
            String source = currencyNumber(row.get("source"));
            String target = currencyNumber(row.get("target"));
            for (String scene : sceneNumbers) {
                for (String column : rateColumns) {
                    if (!row.getDynamicObjectType().getProperties().containsKey(column)) {
                        continue;
                    }
                    List<String> members = new ArrayList<>(fixedMembers.values());
                    members.addAll(Arrays.asList(scene, rateAccount(column), source, target));
                    cells.add(kd.fi.bcm.common.Pair.onePair(members.toArray(new String[0]), isDelete ? null : row.get(column)));
                }
            }
        }
        if (cells.isEmpty()) {
            return;
        }
        kd.fi.bcm.business.olap.OlapSaveBuilder save = new kd.fi.bcm.business.olap.OlapSaveBuilder(cube);
        save.setCrossDimensions(dims.toArray(new String[0]));
        save.setMeasures(new String[]{"FMONEY"});
        save.setSourceEnum(olapSourceEnum);
        save.setCellSet(cells);
        save.doSave();
    }

    private static String currencyNumber(Object currency) {
        if (currency instanceof DynamicObject) {
            return ((DynamicObject) currency).getString("number");
        }
        DynamicObject row = currency == null ? null : QueryServiceHelper.queryOne("bcm_currencymembertree", "number",
                new QFilter("id", "=", Long.valueOf(currency.toString())).toArray());
        return row == null ? null : row.getString("number");
    }

}
