package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;


public class AssoStorageMemUtil {

    public static Object getAllAssoMembers(String text) {
        // PENDING formplugin/report/csl/CslReportProcessPlugin.java:204; formplugin/report/style/ReportStyleHandle.java:698
        return null;
    }

    public static Object getAllAssoMembers(long modelId) {
        // PENDING formplugin/report/style/LockSheetLogic.java:77
        return null;
    }

    public static Object getAllAssoMembers(Long modelId) {
        // PENDING formplugin/excel/action/ExcelSaveAction.java:212; formplugin/excel/action/ExcelSaveAction.java:373
        return null;
    }

    public static Object getAllAssoMembersExcludeOrg(Object modelNumber, Object value) {
        // PENDING formplugin/report/style/ReportStyleHandle.java:283
        return null;
    }

    public static Object getAllAssoMembersExcludeOrg(Object modelNumber, String orgRealNum) {
        // PENDING formplugin/report/style/ReportStyleHandle.java:289
        return null;
    }


    public static Object getAllAssoMembersExcludeOrg(String text, String org) {
        // PENDING formplugin/report/style/LockSheetLogic.java:138
        return null;
    }

    public static Object getDataTypeByMem(DynamicObject dynamicObject) {
        // PENDING formplugin/dimensionnew/DimensionMemberBaseEdit.java:2269
        return null;
    }

}
