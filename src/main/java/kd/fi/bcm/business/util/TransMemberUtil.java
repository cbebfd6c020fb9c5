package kd.fi.bcm.business.util;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

import kd.fi.bcm.common.Pair;

public class TransMemberUtil {

    public static Pair<String, String> transOrgAndCurbyOrgId(String curModelNumber, long id, String text, String curNum, long id2, long id3) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:2330; formplugin/workingpaper/util/WorkPaperQueryHelper.java:1440
        return null;
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(String text, Long value, String text2, String text3, long id, long id2) {
        // PENDING formplugin/report/util/DataCollectCheckUtils.java:353; formplugin/excel/action/ExcelFormulaDataCollectAction.java:630
        return null;
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Long modelId, Long orgId, String bpNum, String currency, long id, long id2) {
        // PENDING formplugin/report/TableAdjustPlugin.java:274
        return null;
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, Long value, String process, String cyNum, long id, long id2) {
        // PENDING formplugin/report/CHKMultiTabReportProcessPlugin.java:687; formplugin/report/style/EXTReportStyleHandle.java:473
        return null;
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(long modelId, long orgId, String processNum, String currencyNum, long yearId, long periodId) {
        // PENDING formplugin/invest/AbstractMultiSheetPlugin.java:2722; formplugin/analytics/MDQueryAnalysisStyleHandle.java:332
        return null;
    }

    public static Object toNEProcess(String bpnum) {
        // PENDING formplugin/olap/OlapOpTracePlugin.java:217
        return null;
    }

    public static void transOrgAndCurbyOrgId(Long value, long id, String text, String text2, long id2, long id3) {
        // PENDING formplugin/excel/action/ExcelSaveAction.java:322; formplugin/excel/action/ExcelSaveAction.java:344
    }

    public static Pair<String, String> transOrgAndCurbyOrgId(Long value, Long value2, String text, String text2, Long value3, Long value4) {
        // PENDING formplugin/excel/action/ExcelSaveAction.java:551
        return null;
    }

    public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode numberTreeNode, long modelId, String bpNum, String text) {
        // PENDING formplugin/intergration/util/EADataPushUtil.java:184; formplugin/computing/BizRuleExecutePlugin.java:192
        return null;
    }

    public static Object getTransOrgAndCurbyOrgId(IDNumberTreeNode entityNode, Long modelId, String bpNum, String currencyNum) {
        // PENDING formplugin/intergration/util/LinkExtDataUtil.java:49
        return null;
    }

}
