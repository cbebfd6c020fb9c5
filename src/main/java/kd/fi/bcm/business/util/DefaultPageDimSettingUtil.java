package kd.fi.bcm.business.util;

import java.util.List;
import kd.fi.bcm.business.template.model.TemplateModel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DefaultPageDimSettingUtil {

    public static DynamicObjectCollection getPageDimSetting(Set<Long> set, Set<Long> set2, Object value, char ch) {
        // PENDING formplugin/intergration/PageDimMemSetPlugin.java:493
        return null;
    }

    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String modelNum, Set<Long> set, Set<Long> set2) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:1049; formplugin/excel/action/ExcelFormulaDataCollectAction.java:720
        return null;
    }

    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String text, Collection<Long> collection, Set<Long> set) {
        // PENDING formplugin/report/util/DataCollectCheckUtils.java:296
        return null;
    }

    public static Map<String, Object> getAllselectPagesByCondition(String text, List<Long> templateIds, Set<Long> orgidList, boolean flag) {
        // PENDING formplugin/intergration/DataCollectedNewPlugin.java:1751; formplugin/excel/action/ExcelFormulaDataCollectAction.java:473
        return null;
    }

    public static boolean isChangeforPageSetting(TemplateModel templateModel) {
        // PENDING formplugin/template/multiview/MultiViewTemplateProcess.java:1690
        return false;
    }

}
