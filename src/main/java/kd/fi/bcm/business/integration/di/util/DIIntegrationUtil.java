package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.common.Pair;

public class DIIntegrationUtil {

    public static Object getCurrentUserNoPermDIScheme(long modelId) {
        // PENDING formplugin/intergration/di/DIMemberMappingPlugin.java:279; formplugin/intergration/di/DISchemeAssignPlugin.java:115
        return null;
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
        // PENDING formplugin/intergration/di/DIDimMapListPlugin.java:1558; formplugin/intergration/scheme/ISDimMappingPlugin.java:177
        return null;
    }

    public static boolean isWriteSchemePerm(Long value, long modelId) {
        // PENDING formplugin/intergration/scheme/ISSchemeListPlugin.java:427; formplugin/intergration/scheme/ISSchemeListPlugin.java:637
        return false;
    }

    public static Object getCurrentUserReadAndNoPermAndDisableScheme(Long value) {
        // PENDING formplugin/intergration/scheme/ISSchemeListPlugin.java:1804
        return null;
    }

    public static boolean isWriteSchemePerm(long schemeId, long modelId) {
        // PENDING formplugin/intergration/scheme/ISSchemeEditPlugin.java:543
        return false;
    }

    public static List<Long> getCurrentUserReadPermScheme(Long modelId) {
        // PENDING formplugin/intergration/scheme/ISSchemeAssignPlugin.java:498
        return null;
    }

    public static Set<Long> filterSchemeAssignOrg(long modelId, List<Long> ids, String text) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:1130
        return null;
    }

}
