/*
 * Form plugin that, when a new record is created, copies the opener's "scheme" custom parameter
 * into the record's scheme field.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;

public class ISMappingFormulaSetting extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("scheme", formShowParameter.getCustomParam("scheme"));
    }
}
