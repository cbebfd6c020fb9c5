/*
 * Shows the opener's detail parameter in the text field after new data is created, writing it both
 * to the text control and to the model's text value.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MemAndComImpDetailsPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title =(String) formShowParameter.getCustomParam("detail");
        TextEdit control = (TextEdit)getControl("text");
        control.setText(title);
        this.getModel().setValue("text", title);
    }
}
