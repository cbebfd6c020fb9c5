/*
 * Confirmation dialog that returns the chosen radiogroupfield option, as a string, to the calling
 * form when btn_ok is clicked, then closes. Only btn_ok is registered for clicks here, and
 * afterCreateNewData just delegates to the base class.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ConfirmCreatlinkageFormPlugin extends AbstractBaseFormPlugin  {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            String radio = (String) getModel().getValue("radiogroupfield");
            getView().returnDataToParent(radio);
            getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners("btn_ok");
    }
}
