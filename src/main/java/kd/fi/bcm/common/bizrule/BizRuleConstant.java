package kd.fi.bcm.common.bizrule;

// AUTO-SKELETON
import java.io.Serializable;

public class BizRuleConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.util.List ONLY_EXECUTE_PROCESS_IN_MERGE_ORG = null;
    public static final java.util.List ONLY_EXECUTE_PROCESS_IN_EC = null;
    public static final java.util.List NO_EXECUTE_PROCESS_IN_EC = null;
    public static final java.util.List EXECUTE_TYPES = null;
    public static final String STORAGE_NUMBER_NAME = "storage_number_name";
    public static final String AGG_NUMBER_NAME = "agg_number_name";
    public static final java.util.List RPT_PROCESS = null;
    public static final java.util.List CONTEXT_DIMS = null;
    public static final java.util.List CONTEXT_DIMENSIONS = null;

    public static Object getOperationSave() {
        return null;
    }

    public static String getOperationStatusFail() {
        return null;
    }

    public static String getOperationStatusSuccess() {
        return null;
    }

    public static Object getOperationEdit() {
        return null;
    }

    public static Object getOperationCommit() {
        return null;
    }

    public static Object getOperationAdd() {
        return null;
    }

    public static Object getOperationCopy() {
        return null;
    }

    public static Object getOperationDel() {
        return null;
    }

    public static Object getOperationAddSave() {
        return null;
    }

    public static Object getOperationUpdateSave() {
        return null;
    }

    public static int getOperationHideRule() {
        return 0;
    }

    public static int getOperationAppearRule() {
        return 0;
    }

    public static Object getOperationEnable() {
        return null;
    }

    public static Object getOperationDisable() {
        return null;
    }

    public static int getOperationExportDetail() {
        return 0;
    }

    public static Object getOperationExport() {
        return null;
    }

    public static int getOperationView() {
        return 0;
    }

    public static Object getOperationPreView() {
        return null;
    }

    public static Object getOperationSubmit() {
        return null;
    }
}
