package kd.fi.bcm.business.integrationnew.service;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;


public class IntegrateDispatcher2 {

    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntegrate, Object value) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1600
        return false;
    }

    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntegrate, Object value) {
        // PENDING formplugin/excel/action/ExcelDataIntegrationAction.java:313
        return false;
    }

    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        // PENDING formplugin/intergration/di/DIImportModelPlugin.java:405; formplugin/intergration/scheme/ISImpModeSetPlugin.java:481
        return null;
    }

    public static boolean submitTask(boolean flag, Long value, DynamicObjectCollection dynamicObjectCollection, Pair<Long,String> pair, Pair<Long,String> pair2, Pair<Long,String> pair3, Pair<Long,String> pair4, Pair<Long,String> pair5, Pair<Long,String> pair6, HashSet<Long> hashSet, Object value2) {
        // PENDING formplugin/report/csl/CslReportProcessPlugin.java:2865
        return false;
    }

}
