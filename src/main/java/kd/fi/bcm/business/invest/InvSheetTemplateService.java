package kd.fi.bcm.business.invest;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class InvSheetTemplateService {

    public static DynamicObjectCollection getSheetEntryList(long modelId, long id) {
        // PENDING formplugin/invest/sheet/InvsheetEntrySetPlugin.java:600; formplugin/invest/sheet/InvsheetEntrySetPlugin.java:714
        return null;
    }

    public static String getMaxEntrySeq(long modelId, long templateId, String templateNumber) {
        // PENDING formplugin/invest/sheet/InvsheetEntrySetPlugin.java:861; formplugin/invest/sheet/InvsheetEntrySetPlugin.java:960
        return null;
    }

    public static DynamicObject[] getInvSheetAccLayout(Long templateId) {
        // PENDING formplugin/invest/sheet/InvsheetEntrySetPlugin.java:1283; formplugin/invest/InvSheetTemplatetSettingImportPlugin.java:399
        return null;
    }

    public static List<Long> getInvSheetTempRelationType(Long templateId) {
        // PENDING formplugin/invest/InvSheetTemplatetSettingImportPlugin.java:398
        return null;
    }

    public static String getMaxEntrySeq(long modelId, Long templateId, String templateNumber) {
        // PENDING formplugin/invest/InvSheetTemplatetSettingImportPlugin.java:401
        return null;
    }

    public static DynamicObjectCollection querySheetTemp(long modelId, long yearId, long periodId) {
        // PENDING formplugin/invest/InvDynamicStockRadioImportPlugin.java:308; formplugin/invest/InvRelationSearchImportNewPlugin.java:493
        return null;
    }

    public static DynamicObjectCollection querySheetTemp(Long value, Long value2, Long value3, String text, String text2) {
        // PENDING formplugin/invest/InvRltEffectTempPlugin.java:108
        return null;
    }

    public static DynamicObject queryPeriodUseTempDyByGroupIdAndNumber(Long groupId, String tempNumber, long modelId, long yearId, long periodId) {
        // PENDING formplugin/invest/InvRelationSearchPlugin.java:4662
        return null;
    }

}
