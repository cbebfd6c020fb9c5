package kd.fi.bcm.business.util;

import java.util.Set;

public class DimMemberSortUtil {

    public static Object getMemberNumber2SequenceMap(long modelId, String text, long schemeId, Set<String> set) {
        // PENDING formplugin/report/style/adjust/FloatDataProvider.java:726
        return null;
    }

    public static void upadteDimChangeTime(long modelId, long id, long dimId, String text) {
        // PENDING formplugin/dimension/ICEntityDisplayList.java:157
    }

    public static void upadteDimChangeTime(long modelId, Long cslId, long dimensionId, String text) {
        // PENDING formplugin/dimension/batchimp/AbstractDimensionBatchImport.java:316; formplugin/dimension/NewSharingTree.java:456
    }

    public static void upadteDimChangeTime(Long modelId, Long cslSchemeId, Long dimensionId, String text) {
        // PENDING formplugin/cslscheme/CslSchemeEditPlugin.java:1066
    }

    public static void compareTimeOfChangeAndRefresh(long modelId, Long cslschemeId, Long value) {
        // PENDING formplugin/analytics/service/AnalyticsDimMemService.java:154
    }

}
