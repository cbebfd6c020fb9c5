package kd.fi.bcm.business.util;

public class ProcessUtils {
    public static Object getRealProcess(Object value) {
        // PENDING formplugin/report/style/adjust/FloatDataProvider.java:437
        return null;
    }

}
