package kd.fi.bcm.business.dimension.util;

public class ModelDataClearUtils {

    public static void clearModels(Object[] arg0) {
        // TODO behaviour
    }

    public static void reMoveCatalogCache(String arg0) {
        // Forgets everything cached about the model: its dimension and member caches and its cube measures and template dispensing.
        if (arg0 == null) {
            return;
        }
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(arg0 + "_");
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(arg0 + "_");
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.clearMeasureCache(arg0);
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.removeTemplateDispenseCache(arg0);
    }
}
