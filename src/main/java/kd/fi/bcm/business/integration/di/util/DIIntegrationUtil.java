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

    public static void clearTableRoute(Long id) {
        // PENDING formplugin/intergration/di/DISchemeListPlugin.java:757; formplugin/intergration/di/DIDimMapListPlugin.java:640
    }

    public static void dropTable(String tableName) {
        // PENDING formplugin/intergration/di/DISchemeListPlugin.java:763
    }

    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long value, String text, String text2) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:986; formplugin/intergration/di/DIExecuteDetailPlugin.java:1613
        return null;
    }

    public static Set<Long> filterSchemeByDimNumber(Long dimensionId, String number, List<Long> ids, Object value) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:1165
        return null;
    }

    public static Set<Long> filterSchemeByDimNumberDef(String number, List<Long> ids) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:1173
        return null;
    }

    public static void filterSchemeByScenarioAndDate(long id, String text, String text2, String text3, List<Long> list, Boolean value) {
        // PENDING formplugin/intergration/di/DISchemeDataCollectListPlugin.java:563; formplugin/intergration/di/DISchemeDataCollectListPlugin.java:1535
    }

    /**
     * For the target dimension and schemes: p1 = target member number -> schemes that map onto it
     * by a simple mapping, p2 = member number -> schemes where it is only a default target.
     * PENDING: the mapping rows are not read yet, so both maps come back empty (no scheme matches).
     */
    public static Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> getSimpleMapAndDefaultTar(Long dimId, java.util.Collection<Long> schemeIds, java.util.Collection<String> memberNumbers) {
        return Pair.onePair(new java.util.HashMap<>(16), new java.util.HashMap<>(16));
    }

    public static Set<Long> filterSchemeByScenePeriod(long id, String text, List<Long> list) {
        // PENDING formplugin/intergration/di/DISchemeDataCollectListPlugin.java:1588
        return null;
    }

    public static Set<Long> filterByScenario(String text, List<Long> list, String text2) {
        // PENDING formplugin/intergration/di/DISchemeDataCollectListPlugin.java:1603
        return null;
    }

    public static boolean existTableRouteData(Long schemeId) {
        // PENDING formplugin/intergration/di/DIDimMapListPlugin.java:567
        return false;
    }

    public static boolean getSpecialMappingStatus(Long schemeId) {
        // PENDING formplugin/intergration/di/DIDimMapListPlugin.java:741; formplugin/intergration/di/DIDimMapListPlugin.java:1290
        return false;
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

    public static Set<Long> filterSchemeAssignOrg(long modelId, List<Long> ids, String text) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:1130
        return null;
    }

}
