package kd.fi.bcm.business.innertrade.report;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;

import java.util.HashSet;
import java.util.List;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrTable;

public class QueryIntrDataHelper {

    public static List<IntrField> queryBuyerFields(Long templateId) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:747
        return null;
    }

    public static List<IntrField> querySellerFields(Long templateId) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:748
        return null;
    }

    public static Boolean isExistIntrData(IntrMergeParam intrMergeParam) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1293
        return null;
    }

    public static IntrTable queryIntrDataConvertName(IntrMergeParam intrMergeParam) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1314; formplugin/innertrade/export/IntrReportMultiExportService.java:376
        return null;
    }

    public static List<IntrField> queryMergeFieldsForCsl(long tmplId) {
        // PENDING formplugin/innertrade/report/multi/IntrReportTabInfo.java:183
        return null;
    }

    public static List<IntrField> queryMergeFieldsForMerge(long tmplId) {
        // PENDING formplugin/innertrade/report/multi/IntrReportTabInfo.java:185
        return null;
    }

    public static List<IntrField> queryExtFieldByNumbers(Long modelId, HashSet<String> hashSet) {
        // PENDING formplugin/papertemplate/adjust/AdjSettingBatchImportPlugin.java:172
        return null;
    }

    public static List<IntrField> queryExtFieldByNumbers(long modelId, HashSet<String> hashSet) {
        // PENDING formplugin/papertemplate/adjust/AdjSettingEditPlugin.java:402
        return null;
    }

    public static DynamicObject queryRowDataByCellValue(IntrMergeParam intrMergeParam, List<Cell> row, Map<String,Integer> fieldIndexMap) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:654
        return null;
    }

    public static List<IntrField> queryMergeFields(long id) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportService.java:352
        return null;
    }

}
