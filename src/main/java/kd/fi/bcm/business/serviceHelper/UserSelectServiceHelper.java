package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class UserSelectServiceHelper {

    public static Object getDefaultFileds(String arg0) {
        // TODO behaviour
        return null;
    }

    public static UserSelectModel getDmUserSelectByForm(String arg0, String arg1, ApplicationTypeEnum arg2) {
        // TODO behaviour
        return null;
    }

    public static Object getEntity(long arg0, long arg1) {
        // TODO behaviour
        return null;
    }

    public static Object getEntity(long arg0, long arg1, Object arg2, IFormView arg3) {
        // TODO behaviour
        return null;
    }

    public static UserSelectModel getUserSelect(String arg0, Object arg1, ApplicationTypeEnum arg2) {
        // TODO behaviour
        return null;
    }

    public static UserSelectModel getUserSelectByForm(String arg0, Object arg1, ApplicationTypeEnum arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getUserSelectDynamicObject(String arg0, String arg1, ApplicationTypeEnum arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getUserSelectDynamicObject(String arg0, String arg1, String arg2, ApplicationTypeEnum arg3) {
        // TODO behaviour
        return null;
    }

    public static void saveUserSelect(UserSelectModel arg0) {
        // TODO behaviour
    }

    public static void setEntity(long arg0, long arg1, Object arg2) {
        // TODO behaviour
    }
}
