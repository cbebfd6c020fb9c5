/*
 * Shows the text passed in the form's showMessage custom parameter in a code editor, with a
 * localized no-information text as the default value.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ShowMessagePlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String crossDimInfo = getFormCustomParam("showMessage",ResManager.loadKDString("无信息","ShowMessagePlugin_0","fi-bcm-formplugin",new Object[0]));
        CodeEdit edit = (CodeEdit) getControl("showmessage");
        edit.setText(crossDimInfo);
    }

}
