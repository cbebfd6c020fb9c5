package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;

public class IntrReportHelper {

    public static Object getDimNumber(String key) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:604
        return null;
    }

    public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1155
        return null;
    }

    public static DynamicObject getReportInfo(Long value, Long value2, Long value3, Long value4, Long value5, Long value6, Long value7) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1250
        return null;
    }

    public static Long saveReport(IntrReportData intrReportData) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1638
        return null;
    }

    public static void resetTable(IntrMergeParam intrMergeParam) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:2110
    }

    public static DynamicObjectCollection getFillReocrd(long id, Long value, HashSet<Long> hashSet, HashSet<Long> hashSet2, Set<Long> set, Set<Long> set2) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:2313
        return null;
    }

    public static void updateStatus(long id, Long reportId, String status) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:929
    }

    public static List<IDNumberTreeNode> getSellerBuyerEntity(long id, Tuple<Long,String,String> tuple, SimpleItem simpleItem, SimpleItem simpleItem2, SimpleItem simpleItem3, String text) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1587
        return null;
    }

    public static boolean validataDimScope(Map<String,IntrTplDimScope> dimScopeMap, String text, IDNumberTreeNode node) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1700; formplugin/innertrade/report/AbstractIntrReportPlugin.java:1707
        return false;
    }

    public static DynamicObject getExtReport(long id, long id2, Long value, long id3, long id4, long id5) {
        // PENDING formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:318; formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:336
        return null;
    }

    public static Object getGroupNumByModelNum(long id, String extModelNum) {
        // PENDING formplugin/innertrade/report/IntrHistoryPlugin.java:164
        return null;
    }

    public static void copyRptData(long id, long id2, Long value, Long value2, Long value3, Long value4, Long value5, Multimap<Pair<Long,Long>,IDNumberTreeNode> multimap) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:902
    }

    public static DynamicObject getReportBaseInfo(long id, Long value, Long value2, Long value3, Long value4, Long value5, Long value6) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:977
        return null;
    }

    public static DynamicObject getReport(Long value, Long value2, long id, long id2, long id3, long id4, long id5, String text) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportService.java:506
        return null;
    }

    public static Object getDisplayName(String text, String text2, Boolean value) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportService.java:592
        return null;
    }

}
