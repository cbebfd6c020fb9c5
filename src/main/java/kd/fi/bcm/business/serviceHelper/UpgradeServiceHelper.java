package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class UpgradeServiceHelper {

    public static DynamicObject[] getOrgLevel2List(long arg0) {
        // TODO behaviour
        return null;
    }

    public static void showUpgradeInfo(String arg0, IFormView arg1) {
        // TODO behaviour
    }

    public static void upgradeCslScheme(long arg0, String arg1) {
        // TODO behaviour
    }

    public static void upgradeOrgScheme(Long arg0, IFormView arg1, Object arg2) {
        // TODO behaviour
    }
}
