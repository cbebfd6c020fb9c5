package kd.fi.bcm.business.adjust.util;

import java.util.Set;

public class AdjustTemplateHelper {

    public static void clearAllSceneTemplateCache(long modelId) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static void clearAllSceneTemplateCache(long modelId, String[] templateNumbers) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static void clearAssignTemplateCache(long modelId, long scenarioId) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static void clearDistributeMapFromAllCache(long modelId, long scenarioId) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
    }

    public static Set<Long> getAssignTemplateOrgDataRange(Long modelId, Long mergeOrgId, Long templateId) {
        // TODO behaviour
        return null;
    }
}
