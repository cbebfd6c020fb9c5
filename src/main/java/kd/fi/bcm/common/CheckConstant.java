package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the checking (balance check) forms.
 */
public class CheckConstant {

    /** Field keys of the user-defined dimensions 1 to 6 on a check template row. */
    public static final List<String> PRESET_DIMFIELDS = Collections.unmodifiableList(
        Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    /** Field keys of the user-defined dimensions 1 to 6 on the elimination side of a check template row. */
    public static final List<String> PRESET_ELIM_DIMFIELDS = Collections.unmodifiableList(
        Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));

    /** Members whose own value is always used, never one of their leaves. */
    public static final List<String> noLeafNodeList = Collections.unmodifiableList(
        Arrays.asList("Entity", "Account", "ICEntity", "AuditTrail", "InternalCompany"));

    /** The check record entity. */
    public static final String FORM_CHECKRECORD = "bcm_checkrecord";

    /** Check context controls. */
    public static final int CHECKCONTEXT_CONTROL_ALLINONESUBMIT = 1;
    public static final int CHECKCONTEXT_CONTROL_ENTRYSTATUS = 2;
    public static final int CHECKCONTEXT_CONTROL_NOTEMPLATE = 3;
    public static final int CHECKCONTEXT_CONTROL_SCENEVERSION = 4;

    private CheckConstant() {
    }
}
