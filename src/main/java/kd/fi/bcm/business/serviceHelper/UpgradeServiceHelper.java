package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UpgradeServiceHelper {

    public static DynamicObject[] getOrgLevel2List(long arg0) {
        // The model's organisations on level 2 (right below the Entity root), which an organisation view has to hold.
        return BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,name,parent,cslscheme",
                new QFilter("model", "=", arg0).and(new QFilter("level", "=", 2)).toArray());
    }

    public static void showUpgradeInfo(String arg0, IFormView arg1) {
        // The upgrade form's answer (e.g. "upgrade succeeded") is shown on the list.
        if (arg1 != null && arg0 != null && !arg0.isEmpty()) {
            arg1.showSuccessNotification(arg0);
        }
    }

    public static void upgradeCslScheme(long arg0, String arg1) {
        // Missing: what each upgrade mode (radio value arg1) does to an organisation tree with several roots is shown nowhere in the first commit.
    }

    public static void upgradeOrgScheme(Long arg0, IFormView arg1, Object arg2) {
        // Missing: the form that asks for the upgrade mode (plugin UpdateOrgViewPlugin) has no form number in the first commit.
    }
}
