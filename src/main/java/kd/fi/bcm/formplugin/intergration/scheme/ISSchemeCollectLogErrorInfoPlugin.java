/*
 * Displays the error text of one integration-scheme collect log in a field the user cannot edit.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ISSchemeCollectLogErrorInfoPlugin extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setErrorInfo();
    }

    // Shows the error text of the given collect log read-only
    private void setErrorInfo() {
        Object id = this.getFormCustomParam("id");
        // The record is fetched through the cache by the id passed as a form custom parameter.
        DynamicObject dot = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_isschemecollectlog");
        getModel().setValue("errorinfo", dot.getString("error"));
        this.getView().setEnable(false, "errorinfo");
    }

}
