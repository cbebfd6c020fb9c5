package kd.fi.bcm.business.innertrade.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import com.google.common.collect.LinkedHashMultimap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;

public class IntrTemplateHelper {

    public static DynamicObject getTemplateInfo(long modelId, Long templateId) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:538; formplugin/innertrade/report/IntrCslReportFillInPlugin.java:372
        return null;
    }

    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long templateId) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1257; formplugin/innertrade/report/AbstractIntrReportPlugin.java:1284
        return null;
    }

    public static Set<Long> getGroupTmplIds(Long modelId, HashSet<Long> hashSet) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1938; formplugin/innertrade/export/IntrReportMultiExportService.java:471
        return null;
    }

    public static DynamicObject getTemplateSpread(Long modelId, Long templateId) {
        // PENDING formplugin/innertrade/report/IntrCslReportFillInPlugin.java:133; formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:118
        return null;
    }

    public static DynamicObject getAllTemplateInfo(Long modelId, Long tmplId) {
        // PENDING formplugin/innertrade/report/multi/IntrReportTabInfo.java:154; formplugin/innertrade/export/IntrReportMultiExportService.java:342
        return null;
    }

    public static Map<String, IntrTplDimScope> getDimScope(Long value) {
        // PENDING formplugin/innertrade/report/multi/IntrReportTabInfo.java:176; formplugin/innertrade/export/IntrReportMultiExportService.java:354
        return null;
    }

    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        // PENDING formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:271
        return null;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long id, Long value, Long value2, Set<Long> set) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:947
        return null;
    }

    public static LinkedHashMultimap<Long, Long> queryDispensedTmpls(Long value, Set<Long> selectOrgIdSet, Set<Long> filterIds) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:2310
        return null;
    }

    public static Set<Long> getGroupTmplIds(long modelId, Set<Long> templateIds) {
        // PENDING formplugin/innertrade/report/IntrReportListPlugin.java:2311
        return null;
    }

    public static Map<Long, DynamicObject> queryUsedExtDataModelIds(long modelId, Long value) {
        // PENDING formplugin/papertemplate/innertrade/TemplateExtDataModelPlugin.java:145
        return null;
    }

    public static Long getGroupIdByExtModelId(Long newExtModnewelId) {
        // PENDING formplugin/papertemplate/innertrade/InnerTradeTemplatePlugin.java:1295
        return null;
    }

    public static void repairTableRow(SpreadManager sm) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1260; formplugin/innertrade/report/AbstractIntrReportPlugin.java:1287
    }

    public static DynamicObject getExtTemplate(long id, long id2, long id3, long id4) {
        // PENDING formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:275; formplugin/innertrade/report/IntrMultiTabReportFillInPlugin.java:282
        return null;
    }

    public static DynamicObjectCollection getTemplateByGroup(Long modelId, long group) {
        // PENDING formplugin/papertemplate/innertrade/InnerTradeTemplatePlugin.java:1296
        return null;
    }

}
