/*
 * Maps a quick-analysis type key to a new service instance. The keys equal the type values each
 * service sets when naming its solution.
 */
package kd.fi.bcm.formplugin.analytics.service;

import kd.bos.exception.KDBizException;

public class QuickAnalysticFactory {
    /**
     * A fresh instance per call matters because services keep per-run flags in fields. An unknown
     * key throws KDBizException, and a null key throws NullPointerException from the string
     * switch.
     */
    public static IQuickAnalyticsService newInstance(String type) {
        IQuickAnalyticsService quickAnalyticsService = null;
        switch (type) {
            case "ORG":
                quickAnalyticsService = new OrgsYearPeriodQuickAnalytiscService();
                break;
            case "ORG_PERIOD":
                quickAnalyticsService = new OrgsYearPeriodsQuickAnalytiscService();
                break;
            case "ORG_YEAR":
                quickAnalyticsService = new OrgsYearsPeriodQuickAnalytiscService();
                break;
            case "ORG_YEAR_PERIOD":
                quickAnalyticsService = new OrgsYearsPeriodsQuickAnalytiscService();
                break;
            case "Period":
                quickAnalyticsService = new OrgYearPeriodsQuickAnalytiscService();
                break;
            case "Year":
                quickAnalyticsService = new OrgYearsPeriodQuickAnalytiscService();
                break;
            // Uses the class constant so this key stays equal to YEAR_PERIOD.
            case OrgYearsPeriodsQuickAnalytiscService.TYPE:
                quickAnalyticsService = new OrgYearsPeriodsQuickAnalytiscService();
                break;
            default:
                throw new KDBizException(String.format("unsupoorted type %s", type));
        }
        return quickAnalyticsService;
    }
}
