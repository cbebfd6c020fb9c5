package kd.fi.bcm.business.util.dynamicobject;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class DynamicObjectCollectionUtil {
    public static List<Long> getMultiF7DyIds(ListSelectedRowCollection lsc) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportPlugin.java:1060; formplugin/innertrade/export/IntrReportMultiExportPlugin.java:1337
        return null;
    }

    public static List<Long> getPKList(DynamicObjectCollection newdoc, String text) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportPlugin.java:1101; formplugin/innertrade/export/IntrReportMultiExportPlugin.java:1129
        return null;
    }

    public static Set<Object> getFieldSet(DynamicObjectCollection selectedDoc, Object value) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportPlugin.java:1298
        return null;
    }

    public static Long[] getFieldPKArray(DynamicObjectCollection coll, String text) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportPlugin.java:1750; formplugin/report/ReportMultiExportService.java:2888
        return null;
    }

    public static Set<Object> getFieldSet(List<DynamicObject> adjusts, String text) {
        // PENDING formplugin/adjust/importplugin/AdjustCommonImportPlugin.java:524
        return null;
    }

    public static Long[] getPKArray(DynamicObjectCollection doc) {
        // PENDING formplugin/intergration/formula/FormulaEditPlugin.java:224; formplugin/intergration/formula/RefFormulaPlugin.java:115
        return null;
    }

    public static Set<Object> getFieldSet(DynamicObjectCollection doc, String text) {
        // PENDING formplugin/report/ReportMultiExportService.java:1208; formplugin/permissionclass/MemberPermReportFormPlugin.java:359
        return null;
    }

    public static Object[] getPKArray(DynamicObject[] templates) {
        // PENDING formplugin/report/context/ReportListContext.java:68
        return null;
    }

    public static Set<Object> getFieldSet(DynamicObjectCollection dynamicObjectCollection, Object value) {
        // PENDING formplugin/report/ReportMultiExportPlugin.java:300
        return null;
    }

    public static List<Long> getLongFieldList(List<DynamicObject> sortTemps, String text) {
        // PENDING formplugin/report/ReportListPlugin.java:1577
        return null;
    }

    public static Long[] getFieldPKArray(DynamicObject[] temps, String text) {
        // PENDING formplugin/report/ReportListPlugin.java:1592; formplugin/workingpaper/WorkPaperListPlugin.java:677
        return null;
    }

    public static List<DynamicObject> getDynamicObjects(DynamicObjectCollection dynamicObjectCollection) {
        // PENDING formplugin/check/CheckTmplExportPlugin.java:90; formplugin/check/CheckTmplExportPlugin.java:112
        return null;
    }

}
