/*
 * Shows the text passed as the info custom parameter in the info field and makes that field
 * read-only.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class BcmPopupWindows extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setInfo();
    }

    private void setInfo() {
        getModel().setValue("info", getFormCustomParam("info"));
        getView().setEnable(false, "info");

    }
}
