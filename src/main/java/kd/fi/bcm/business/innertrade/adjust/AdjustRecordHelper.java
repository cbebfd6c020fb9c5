package kd.fi.bcm.business.innertrade.adjust;

import java.util.List;
import java.util.Map;

public class AdjustRecordHelper {
    public static Map<String, String> generateAdjustInfo(long id, long id2, long id3, long id4, long id5, long id6, long id7, List<Long> list) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:822; formplugin/innertrade/report/IntrReportListPlugin.java:1168
        return null;
    }

}
