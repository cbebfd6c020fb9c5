package kd.fi.bcm.business.adjust.trace;

import java.util.Collection;
import java.util.Set;
import kd.bos.form.IFormView;

public class TraceLogUtil {

    public static String packDimIndexKey(Collection arg0) {
        // TODO behaviour
        return null;
    }

    public static String packDimIndexKey(Set<String> arg0) {
        // TODO behaviour
        return null;
    }

    public static Object queryLogDetail(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static void showRedisLogDetail(IFormView arg0) {
        // TODO behaviour
    }
}
