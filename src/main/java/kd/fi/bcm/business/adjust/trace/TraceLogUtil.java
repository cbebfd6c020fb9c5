package kd.fi.bcm.business.adjust.trace;

import java.util.Collection;
import java.util.Set;
import kd.bos.form.IFormView;

public class TraceLogUtil {

    public static String packDimIndexKey(Collection arg0) {
        // The dimension numbers in a fixed (sorted) order joined by ","; the same set always gives the same key.
        java.util.List<String> numbers = new java.util.ArrayList<>(arg0 == null ? 0 : arg0.size());
        if (arg0 != null) {
            for (Object number : arg0) {
                numbers.add(String.valueOf(number));
            }
        }
        java.util.Collections.sort(numbers);
        return String.join(",", numbers);
    }

    public static String packDimIndexKey(Set<String> arg0) {
        return packDimIndexKey((Collection) arg0);
    }

    public static Object queryLogDetail(String arg0, String arg1) {
        // Not done: the trace log detail lives in a shared cache (redis) store that is not in this repo.
        return null;
    }

    public static void showRedisLogDetail(IFormView arg0) {
        // Not done: the trace log detail lives in a shared cache (redis) store that is not in this repo.
    }
}
