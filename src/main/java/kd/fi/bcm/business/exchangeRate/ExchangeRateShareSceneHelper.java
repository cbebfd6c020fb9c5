package kd.fi.bcm.business.exchangeRate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.OlapSourceEnum;

import kd.fi.bcm.common.model.ResultBox;

import java.util.HashMap;
import java.util.Set;
import kd.fi.bcm.business.model.FixedItem;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ExchangeRateShareSceneHelper {

    public static boolean hasWritePermInAllScene(Long modelId, Long entityId, Long sceneId, Long periodId) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:415
        return false;
    }

    public static boolean isInRateShare(String text, String text2) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:422; formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:764
        return false;
    }

    public static Boolean isOpenRateShare(String text) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:424; formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:830
        return null;
    }

    public static List<String> getAllrateColumns(Long modelId, String[] rateColumns) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:462; formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2184
        return null;
    }

    public static List<String> getAllrateColumns(long modelId, String[] allColumns) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1353; formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2094
        return null;
    }

    public static DynamicObjectCollection getUserDefinedRateAccount(Long modelId) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1803
        return null;
    }

    public static Object getAllRateAccount(long modelId) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:2668
        return null;
    }

    public static DynamicObjectCollection getShareScenes(Long id) {
        // PENDING formplugin/exchangeRate/ExchangeRatePlanEditPlugin.java:108
        return null;
    }

    public static Set<Long> checkRatePeriodSceneOpen(Long value, Set<Long> set, Long value2, Long value3, Long value4) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:164
        return null;
    }

    public static ResultBox calcTriangleRate(FixedItem fixedItem) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:521; formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:805
        return null;
    }

    public static Set<Long> getRateShare2ApplySceneInPeriod(Long value, Long value2) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:1101; formplugin/exchangeRate/ExchangeRateMaintainImportPlugin.java:1111
        return null;
    }

    public static boolean checkRateSharePeriodSceneOpen(long id, Long value, Long value2, long id2, long id3) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:369
        return false;
    }

    public static Set<Long> getRateShareSceneIds(Long value) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1196
        return null;
    }

    public static boolean checkRateSharePeriodSceneOpen(long id, Long value, Long value2, Long value3, Long value4) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1239
        return false;
    }

    public static HashMap<Long, Set<Long>> getRateShareScenePeriodIds(String text, String text2) {
        // PENDING formplugin/exchangeRate/ExchangeRateCopy.java:108
        return null;
    }

    public static List getScenePeriodIds(String currentSceneId, String text) {
        // PENDING formplugin/exchangeRate/ExchangeRateCopy.java:125
        return null;
    }

    public static void saveOlap4Rows(List<DynamicObject> delteData, boolean flag, FixedItem ctx, Object value, OlapSourceEnum olapSourceEnum) {
        // PENDING formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1386; formplugin/exchangeRate/ExchangeRateMaintainPlugin.java:1430
    }

}
