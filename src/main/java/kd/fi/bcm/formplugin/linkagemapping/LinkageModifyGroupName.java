/*
 * Dialog that edits a linkage group name: the field is pre-filled from the "groupName" show
 * parameter, and OK returns the entered name to the parent form and closes the dialog.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class LinkageModifyGroupName extends AbstractBaseFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        this.getModel().setValue("groupname", fsp.getCustomParam("groupName"));
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // Only the OK button is registered in initialize, so this is the only key handled.
        if (key.equals("btnok")) {
            String groupName = (String) getModel().getValue("groupname");
            // A blank name keeps the dialog open with a tip, so the parent never receives an empty
            // group name.
            if (StringUtils.isBlank(groupName)) {
                getView().showTipNotification(ResManager.loadKDString("请输入分组名称。", "LinkageModifyGroupName_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            getView().returnDataToParent(groupName);
            getView().close();
        }
    }

}
