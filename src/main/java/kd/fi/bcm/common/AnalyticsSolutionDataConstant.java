package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the multidimensional analysis.
 */
public class AnalyticsSolutionDataConstant {

    private AnalyticsSolutionDataConstant() {
    }

    /** Caption of the header entry that expands to more members ("+  More"). */
    public static String getMoreMessage() {
        return ResManager.loadKDString("更多", "AnalyticsSolutionDataConstant_0", "fi-bcm-common", new Object[0]);
    }
}
