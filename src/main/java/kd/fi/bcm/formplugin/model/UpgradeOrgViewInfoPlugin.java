/*
 * Result page that, on creation, shows the operation result passed in by the caller, followed by a
 * fixed note on refreshing the scheme administrator's permissions so the organization view menu
 * appears.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

public class UpgradeOrgViewInfoPlugin extends AbstractBaseListPlugin implements DynamicPage {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //展示调用方传入的操作结果信息
        Label labelresult = getView().getControl("labelresult");
        // The caller's operationInfo string serves as the default text for resource key
        // UpgradeOrgViewInfoPlugin_0.
        labelresult.setText(ResManager.loadKDString((String) getView().getFormShowParameter().getCustomParam("operationInfo"), "UpgradeOrgViewInfoPlugin_0", "fi-bcm-formplugin", new Object[0]));

        Label labelinfo = getView().getControl("labelinfo");
        labelinfo.setText(ResManager.loadKDString("请注意：升级成功后还需要进行体系管理员权限的重新刷新，才能看到组织视图菜单。具体操作：请进入体系管理列表，选择体系，点击【指定管理员】，点击【确定】。", "UpgradeOrgViewInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));

    }

}
