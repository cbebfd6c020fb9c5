package kd.fi.bcm.business.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BcmFunPermissionHelper {
    public static final Map<ApplicationTypeEnum,String> APP2ADMINROLEID = java.util.Collections.emptyMap();
    public static final String USERFIELD = "user";

    public static void addPermByModel(String arg0, Map<String,List<String>> arg1, String arg2) {
        // TODO behaviour
    }

    public static void addRootPermByUser(String arg0, String arg1) {
        // TODO behaviour
    }

    public static void checkPerm(String arg0, String arg1, Long arg2, Long arg3, String arg4) {
        // TODO behaviour
    }

    public static Set<Long> getAllHasPermModel(QFilter[] arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<ApplicationTypeEnum,Set<Long>> getEffectiveByPermModel(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getEffectiveByPermModel(String arg0, ApplicationTypeEnum arg1) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getFuncAuthModel(long arg0, String arg1, ApplicationTypeEnum arg2, String arg3, String arg4, boolean arg5, boolean arg6) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getFuncAuthModel(long arg0, String arg1, ApplicationTypeEnum arg2, String arg3, String arg4, Boolean arg5, Boolean arg6) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getRoleModel(long arg0, String arg1, ApplicationTypeEnum arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getRoleModel(long arg0, String arg1, ApplicationTypeEnum arg2, String arg3, String arg4) {
        // TODO behaviour
        return null;
    }

    public static QFilter getRptAdminModelQFilter() {
        // TODO behaviour
        return null;
    }

    public static boolean isHasModelFuncPermToPage(long arg0, String arg1) {
        // TODO behaviour
        return false;
    }

    public static Object needCheckMGStatus(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }
}
