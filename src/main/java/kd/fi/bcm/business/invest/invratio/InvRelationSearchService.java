package kd.fi.bcm.business.invest.invratio;

import java.util.HashSet;
import java.util.Set;

public class InvRelationSearchService {

    public static void dealPeriodOpen(Long modelId, Set<Long> orgSet, Long scenarioId, Long yearId, Long periodId) {
        // PENDING task/ShareHoldingCalcOprator.java:71
    }

    public static Set<Long> dealNoPermOrg(Set<Long> orgUnitIds, long modelId) {
        // PENDING formplugin/invest/MergeStructImportNewPlugin.java:183
        return null;
    }

    public static Set<String> batchSelectPeriodStatusOpen(long modelId, HashSet<String> hashSet, long scenarioId, long yearId, long periodId, String text) {
        // PENDING formplugin/invest/MergeStructImportNewPlugin.java:185
        return null;
    }

}
