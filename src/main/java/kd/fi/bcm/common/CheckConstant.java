package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class CheckConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.util.List PRESET_DIMFIELDS = null;
    public static final String CHECKCONTEXT_CONTROL_ALLINONESUBMIT = "checkcontext_control_allinonesubmit";
    public static final String CHECKCONTEXT_CONTROL_ENTRYSTATUS = "checkcontext_control_entrystatus";
    public static final String CHECKCONTEXT_CONTROL_NOTEMPLATE = "checkcontext_control_notemplate";
    public static final String CHECKCONTEXT_CONTROL_SCENEVERSION = "checkcontext_control_sceneversion";
    public static final java.util.List PRESET_ELIM_DIMFIELDS = null;
    public static java.util.List noLeafNodeList;
}
