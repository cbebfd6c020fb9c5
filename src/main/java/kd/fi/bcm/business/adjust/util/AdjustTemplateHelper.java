package kd.fi.bcm.business.adjust.util;

import java.util.Set;

public class AdjustTemplateHelper {

    public static void clearAllSceneTemplateCache(long arg0) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0));
    }

    public static void clearAllSceneTemplateCache(long arg0, String[] arg1) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0));
    }

    public static void clearAssignTemplateCache(long arg0, long arg1) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0));
    }

    public static void clearDistributeMapFromAllCache(long arg0, long arg1) {
        // Drops the model's cached template assignments (app cache "templatedispense_<model number>..."), so they are read afresh.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(kd.fi.bcm.common.cache.MemberReader.findModelNumberById(arg0));
    }

    public static Set<Long> getAssignTemplateOrgDataRange(Long arg0, Long arg1, Long arg2) {
        // TODO behaviour
        return null;
    }
}
