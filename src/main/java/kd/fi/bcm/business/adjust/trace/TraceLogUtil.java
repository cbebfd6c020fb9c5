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

    /** The key under which the shared cache keeps a request's trace log detail (its compressed JSON text). */
    public static final String TRACE_LOG_KEY = "bcm_tracelog_";

    /**
     * The trace log detail that a request with the trace id kept (compressed JSON text); the store is the
     * application's shared cache (storeType "redis", the one store the callers name); nothing when none was kept.
     */
    public static Object queryLogDetail(String storeType, String traceId) {
        return kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get(TRACE_LOG_KEY + traceId);
    }

    /** How long the shared cache keeps a request's trace log detail, in seconds. */
    private static final int TRACE_LOG_SECONDS = 3600;

    /** Keeps the request's trace log detail (JSON text, compressed) where {@link #queryLogDetail} reads it. */
    public static void saveLogDetail(String traceId, String detail) {
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put(TRACE_LOG_KEY + traceId,
                kd.fi.bcm.common.util.ObjectSerialUtil.compress4GZip(detail), TRACE_LOG_SECONDS);
    }

    /** Opens the trace message page (bcm_investtracemsg) on the current request's trace log detail. */
    public static void showRedisLogDetail(IFormView view) {
        kd.bos.form.FormShowParameter param = new kd.bos.form.FormShowParameter();
        param.setFormId("bcm_investtracemsg");
        param.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        param.setCustomParam("traceid", kd.bos.context.RequestContext.get().getTraceId());
        view.showForm(param);
    }
}
