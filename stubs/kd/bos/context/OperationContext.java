// Stand-in for the host platform: the context of the current operation call (the form it comes from), kept for the request.
package kd.bos.context;

import kd.bos.cache.ThreadCache;

public class OperationContext {
    private static final String KEY = OperationContext.class.getName();

    private String formId;

    /** The current request's operation context, made on first use (dropped with the request's thread cache). */
    public static OperationContext get() {
        return ThreadCache.get(KEY, () -> new OperationContext());
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
