package kd.fi.bcm.business.dimension.util;

public class ModelDataClearUtils {

    public static void clearModels(Object[] arg0) {
        // TODO behaviour
    }

    public static void reMoveCatalogCache(String arg0) {
        // TODO behaviour
    }
}
