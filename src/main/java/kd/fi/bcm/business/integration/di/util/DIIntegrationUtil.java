package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.common.Pair;

public class DIIntegrationUtil {

    private static final String SCHEME = "bcm_isscheme";

    private static java.util.Set<Long> permIds(long modelId, kd.fi.bcm.common.enums.Permission.DataTypeEnum... types) {
        return kd.fi.bcm.business.permission.permclass.PermClassCache.getPermClassIds(modelId, SCHEME, types);
    }

    /** The model's integration schemes the current user has no permission on. */
    public static List<Long> getCurrentUserNoPermDIScheme(long modelId) {
        return new java.util.ArrayList<>(permIds(modelId, kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO));
    }

    /** Deletes the scheme's table routes (di_tableroute), so they are built again on the next run. */
    public static void clearTableRoute(Long id) {
        if (id == null) {
            return;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("di_tableroute",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("scheme", "=", id)});
    }

    /** Drops the table if it exists; a name that is not a plain identifier is refused. */
    public static void dropTable(String tableName) {
        if (tableName == null || !tableName.trim().matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return;
        }
        String t = tableName.trim();
        if (kd.bos.db.DB.exitsTable(kd.fi.bcm.common.BCMConstant.DBROUTE, t)) {
            kd.bos.db.DB.execute(kd.fi.bcm.common.BCMConstant.DBROUTE, "drop table " + t);
        }
    }

    /**
     * The scheme's import table and comparison table from its table route (di_tableroute), and
     * whether the import table exists. The route rows read here carry no year or period, so the
     * year and period numbers select nothing more.
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String yearNumber, String periodNumber) {
        if (schemeId != null) {
            for (kd.bos.dataentity.entity.DynamicObject route : kd.bos.servicehelper.QueryServiceHelper.query("di_tableroute", "imptable,comptable",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("scheme", "=", schemeId)})) {
                String imp = route.getString("imptable");
                if (imp != null && !imp.trim().isEmpty()) {
                    boolean exists = kd.bos.db.DB.exitsTable(kd.fi.bcm.common.BCMConstant.DBROUTE, imp.trim());
                    return Pair.onePair(exists, Pair.onePair(imp.trim(), route.getString("comptable")));
                }
            }
        }
        return Pair.onePair(Boolean.FALSE, Pair.onePair((String) null, (String) null));
    }

    /** The schemes among ids whose single-member mapping onto the dimension reaches the member (or all members). */
    public static Set<Long> filterSchemeByDimNumber(Long dimensionId, String number, List<Long> ids, Object value) {
        List<String> targets = new java.util.ArrayList<>(2);
        targets.add(number);
        targets.add("*");
        Set<Long> result = new java.util.HashSet<>();
        kd.fi.bcm.business.integrationnew.util.IntegrationUtil.filterSingleMapMems(dimensionId, ids, targets).p1.values().forEach(result::addAll);
        return result;
    }

    /** The schemes among ids that have the member as the default target of a dimension mapping. */
    public static Set<Long> filterSchemeByDimNumberDef(String number, List<Long> ids) {
        Set<Long> result = new java.util.HashSet<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isdimmap", "scheme.id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("scheme", "in", ids),
                        new kd.bos.orm.query.QFilter("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", number)})) {
            result.add(row.getLong("scheme.id"));
        }
        return result;
    }

    /** Keeps (in place) the schemes that map onto the scenario and are in force in the year and period. */
    public static void filterSchemeByScenarioAndDate(long modelId, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds, Boolean filterInPlace) {
        kd.fi.bcm.business.integrationnew.util.IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenarioNum, periodNum, yearNum, schemeIds);
    }

    /**
     * For the target dimension and schemes: p1 = target member number -> schemes that map onto it
     * by a simple mapping, p2 = member number -> schemes where it is only a default target.
     */
    public static Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> getSimpleMapAndDefaultTar(Long dimId, java.util.Collection<Long> schemeIds, java.util.Collection<String> memberNumbers) {
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> pair = kd.fi.bcm.business.integrationnew.util.IntegrationUtil.filterSingleMapMems(dimId, schemeIds,
                memberNumbers == null ? new java.util.ArrayList<String>() : new java.util.ArrayList<>(memberNumbers));
        Map<String, Set<Long>> mapped = new java.util.HashMap<>(16);
        Map<String, Set<Long>> defaults = new java.util.HashMap<>(16);
        pair.p1.forEach((k, v) -> mapped.put(k, new java.util.HashSet<>(v)));
        pair.p2.forEach((k, v) -> defaults.put(k, new java.util.HashSet<>(v)));
        return Pair.onePair(mapped, defaults);
    }

    /** The schemes among the list whose scenario mapping reaches the scenario. */
    public static Set<Long> filterSchemeByScenePeriod(long modelId, String scenarioNum, List<Long> schemeIds) {
        return kd.fi.bcm.business.integrationnew.util.IntegrationUtil.filterSchemeByScenario(modelId, scenarioNum, schemeIds);
    }

    /** As filterSchemeByScenePeriod, for the model given by its number. */
    public static Set<Long> filterByScenario(String modelNumber, List<Long> schemeIds, String scenarioNum) {
        Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNumber);
        return kd.fi.bcm.business.integrationnew.util.IntegrationUtil.filterSchemeByScenario(modelId == null ? 0L : modelId, scenarioNum, schemeIds);
    }

    /** Whether the scheme has table routes (di_tableroute). */
    public static boolean existTableRouteData(Long schemeId) {
        return schemeId != null && kd.bos.servicehelper.QueryServiceHelper.exists("di_tableroute",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("scheme", "=", schemeId)});
    }

    /** Whether special mappings are switched on for the scheme (bcm_isscheme.specialmappingable). */
    public static boolean getSpecialMappingStatus(Long schemeId) {
        if (schemeId == null) {
            return false;
        }
        kd.bos.dataentity.entity.DynamicObject scheme = kd.bos.servicehelper.QueryServiceHelper.queryOne(SCHEME, "specialmappingable",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", schemeId)});
        return scheme != null && scheme.getBoolean("specialmappingable");
    }

    public static List<Long> getCurrentUserNoPermDIScheme(Long modelId) {
        return getCurrentUserNoPermDIScheme(modelId == null ? 0L : modelId.longValue());
    }

    public static boolean isWriteSchemePerm(Long schemeId, long modelId) {
        return schemeId != null && isWriteSchemePerm(schemeId.longValue(), modelId);
    }

    /** The model's schemes the current user cannot run: no permission, read only, or disabled (enable "0"). */
    public static List<Long> getCurrentUserReadAndNoPermAndDisableScheme(Long modelId) {
        long m = modelId == null ? 0L : modelId;
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(permIds(m, kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.READ));
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(SCHEME, "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", m), new kd.bos.orm.query.QFilter("enable", "=", "0")})) {
            ids.add(row.getLong("id"));
        }
        return new java.util.ArrayList<>(ids);
    }

    /** Whether the current user may change the scheme (neither no-permission nor read-only). */
    public static boolean isWriteSchemePerm(long schemeId, long modelId) {
        return !permIds(modelId, kd.fi.bcm.common.enums.Permission.DataTypeEnum.NO,
                kd.fi.bcm.common.enums.Permission.DataTypeEnum.READ).contains(schemeId);
    }

    /** The model's integration schemes the current user may only read. */
    public static List<Long> getCurrentUserReadPermScheme(Long modelId) {
        return new java.util.ArrayList<>(permIds(modelId == null ? 0L : modelId, kd.fi.bcm.common.enums.Permission.DataTypeEnum.READ));
    }

    /** The schemes among ids that are assigned (bcm_isschemeassignentity) to the organisation with the number. */
    public static Set<Long> filterSchemeAssignOrg(long modelId, List<Long> schemeIds, String orgNumber) {
        Set<Long> result = new java.util.HashSet<>();
        if (schemeIds == null || schemeIds.isEmpty()) {
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_isschemeassignentity", "scheme.id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("scheme", "in", schemeIds),
                        new kd.bos.orm.query.QFilter("entity.number", "=", orgNumber)})) {
            result.add(row.getLong("scheme.id"));
        }
        return result;
    }

}
