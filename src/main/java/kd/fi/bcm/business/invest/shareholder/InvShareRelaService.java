package kd.fi.bcm.business.invest.shareholder;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

import kd.fi.bcm.common.util.QFBuilder;

public class InvShareRelaService {

    public static QFBuilder getIsolationQFilter(long modelId, long shareCaseId) {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:1230; formplugin/invest/InvShareRelaListPlugin.java:721
        return null;
    }

    public static Object loadInvShareRela(String selectProperties, QFBuilder qfBuilder) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:221
        return null;
    }

    public static String getShareholderNumber(DynamicObject upLoadData) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:311
        return null;
    }

    public static Object groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> list, Object value) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:344
        return null;
    }

    public static void calculateChangeScale(List<DynamicObject> relations) {
        // PENDING formplugin/invest/InvShareRelaImportNewPlugin.java:371
    }

    public static Object groupCollectBeforeCheckControlAndSumShareScale(List<DynamicObject> list, Object value) {
        // PENDING formplugin/invest/InvShareChangePlugin.java:581
        return null;
    }

}
