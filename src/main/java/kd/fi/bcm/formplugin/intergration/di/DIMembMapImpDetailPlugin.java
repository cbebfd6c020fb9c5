/*
 * Shows the text passed as the "detail" custom parameter. The text is written both to the "text"
 * control and to the model field of the same name.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DIMembMapImpDetailPlugin extends AbstractFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title = (String) formShowParameter.getCustomParam("detail");

        TextEdit control = (TextEdit) this.getControl("text");
        control.setText(title);


        // Setting the model value as well keeps the field's data in step with what the control
        // displays.
        this.getModel().setValue("text", title);

    }

}
