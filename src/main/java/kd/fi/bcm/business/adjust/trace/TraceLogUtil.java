package kd.fi.bcm.business.adjust.trace;

import java.util.Collection;
import java.util.Set;
import kd.bos.form.IFormView;

public class TraceLogUtil {

    public static String packDimIndexKey(Collection dimNumbers) {
        // The dimension numbers in a fixed (sorted) order joined by ","; the same set always gives the same key.
        java.util.List<String> numbers = new java.util.ArrayList<>(dimNumbers == null ? 0 : dimNumbers.size());
        if (dimNumbers != null) {
            for (Object number : dimNumbers) {
                numbers.add(String.valueOf(number));
            }
        }
        java.util.Collections.sort(numbers);
        return String.join(",", numbers);
    }

    public static String packDimIndexKey(Set<String> dimNumbers) {
        return packDimIndexKey((Collection) dimNumbers);
    }

    public static Object queryLogDetail(String storeType, String traceId) {
        // Not done: the trace log detail lives in a shared cache (redis) store that is not in this repo.
        return null;
    }

    public static void showRedisLogDetail(IFormView view) {
        // Not done: the trace log detail lives in a shared cache (redis) store that is not in this repo.
    }
}
