package kd.fi.bcm.common;

import java.io.Serializable;

import kd.bos.context.OperationContext;

/** Operation context settings for calls that come from outside a form (the Excel add-in). */
public class CustOperationContexts implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EPM_FORM_ID = "bcm_epmclient_info";

    /**
     * Marks the current operation as coming from the Excel add-in's form (the EPM client's form), for the
     * operation log entries that name no form of their own.
     */
    public static void setCustFormIdForEPM() {
        OperationContext.get().setFormId(EPM_FORM_ID);
    }
}
