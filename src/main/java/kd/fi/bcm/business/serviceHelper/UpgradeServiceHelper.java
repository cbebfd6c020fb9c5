package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpgradeServiceHelper {

    public static DynamicObject[] getOrgLevel2List(long modelId) {
        // The model's organisations on level 2 (right below the Entity root, the exchange-rate root aside), which an organisation view has to hold.
        return BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,name,parent,cslscheme",
                new QFilter("model", "=", modelId).and(new QFilter("level", "=", 2)).and(new QFilter("isexchangerate", "=", false)).toArray());
    }

    public static void showUpgradeInfo(String returnData, IFormView view) {
        // The upgrade form's answer (e.g. "upgrade succeeded") is shown on the list.
        if (view != null && returnData != null && !returnData.isEmpty()) {
            view.showSuccessNotification(returnData);
        }
    }

    public static void upgradeCslScheme(long modelId, String upgradeMode) {
        // The model's level-2 organisations get organisation-view schemes (bcm_cslscheme): mode "2" one
        // scheme for each, any other mode one scheme for all (chosen: the form's two pictures are the only hint).
        DynamicObject[] orgs = getOrgLevel2List(modelId);
        if (orgs.length == 0 || QueryServiceHelper.exists("bcm_cslscheme", new QFilter("model", "=", modelId).toArray())) {
            return;
        }
        // the views' root catalog, as a new model's save makes it, and each view an enabled legal view under it
        DynamicObject root = saveOrgViewRoot(modelId);
        DynamicObject shared = null;
        for (DynamicObject org : orgs) {
            DynamicObject scheme = shared;
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
                scheme.set("model", modelId);
                boolean perOrg = "2".equals(upgradeMode);
                scheme.set("number", perOrg ? org.getString("number") : "CS001");
                scheme.set("name", perOrg ? org.getString("name") : ResManager.loadKDString("组织视图", "UpgradeServiceHelper_0", "fi-bcm-business", new Object[0]));
                scheme.set("parent", root);
                scheme.set("catelog", root);
                scheme.set("longnumber", "root." + scheme.getString("number"));
                scheme.set("nodetype", "1");
                scheme.set("level", 2);
                scheme.set("isleaf", true);
                scheme.set("isenable", true);
                scheme.set("islegalorgview", true);
                SaveServiceHelper.save(new DynamicObject[]{scheme});
                if (!perOrg) {
                    shared = scheme;
                }
            }
            org.set("cslscheme", scheme);
        }
        SaveServiceHelper.save(orgs);
    }

    /**
     * Saves the root catalog of the model's org views (bcm_cslscheme, a catalog node at level 1): the org view list
     * adds catalogs and views under it and refuses to delete it, and a new view's form takes it as its catalog.
     */
    public static DynamicObject saveOrgViewRoot(long modelId) {
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        root.set("model", modelId);
        // chosen: the number and name of the root, as the org view tree names its top
        root.set("number", "root");
        root.set("longnumber", "root");
        root.set("name", ResManager.loadKDString("组织视图", "UpgradeServiceHelper_0", "fi-bcm-business", new Object[0]));
        root.set("nodetype", "0");
        root.set("level", 1);
        SaveServiceHelper.save(new DynamicObject[]{root});
        return root;
    }

    public static void upgradeOrgScheme(Long modelId, IFormView view, Object callBackPlugin) {
        // A model with level-2 organisations and no organisation-view scheme asks the user for the
        // upgrade mode (bcm_updateorgview), whose answer comes back as "upgradeorgschemecallback".
        if (getOrgLevel2List(modelId).length == 0 || QueryServiceHelper.exists("bcm_cslscheme", new QFilter("model", "=", modelId).toArray())) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_updateorgview");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", modelId);
        if (callBackPlugin != null) {
            param.setCloseCallBack(new CloseCallBack(callBackPlugin, "upgradeorgschemecallback"));
        }
        view.showForm(param);
    }
}
