package kd.fi.bcm.common;

import java.io.Serializable;

/** Operation context settings for calls that come from outside a form (the Excel add-in). */
public class CustOperationContexts implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marks the current operation as coming from the Excel add-in's form, for the operation log.
     * The stand-in has no operation context, so nothing is marked.
     */
    public static void setCustFormIdForEPM() {
        // missing: an operation context (form id of the current call) in the stand-in
    }
}
