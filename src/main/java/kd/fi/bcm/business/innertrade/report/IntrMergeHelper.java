package kd.fi.bcm.business.innertrade.report;

import java.util.List;
import kd.fi.bcm.business.innertrade.model.IntrRow;

import kd.fi.bcm.business.innertrade.model.IntrMergeParam;

public class IntrMergeHelper {

    public static Object generateData(IntrMergeParam intrMergeParam) {
        // PENDING formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:126
        return null;
    }

    public static Object caculateData(IntrMergeParam intrMergeParam, List<IntrRow> list) {
        // PENDING formplugin/innertrade/report/IntrCslReportFillInPlugin.java:142
        return null;
    }

}
