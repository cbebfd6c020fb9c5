package kd.fi.bcm.business.serviceHelper;

import java.util.Map;

public class AppCacheServiceHelper {

    public static void clear() {
        // TODO behaviour
    }

    public static void clearMeasureCache(String arg0) {
        // TODO behaviour
    }

    public static Object get(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Integer get(String arg0, Class<?> arg1) {
        // TODO behaviour
        return null;
    }

    public static String getString(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void put(String arg0, boolean arg1) {
        // TODO behaviour
    }

    public static void put(String arg0, Map<?,?> arg1) {
        // TODO behaviour
    }

    public static void put(String arg0, String arg1) {
        // TODO behaviour
    }

    public static void put(String arg0, int arg1) {
        // TODO behaviour
    }

    public static void put(String arg0, String arg1, int arg2) {
        // TODO behaviour
    }

    public static void remove(String arg0) {
        // TODO behaviour
    }

    public static void removeTemplateDispenseCache(String arg0) {
        // TODO behaviour
    }
}
