/*
 * Dialog plugin that, when btn_ok is clicked, returns the current value of the config_type field
 * to the parent view and closes.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RatePlanTypeConfig extends AbstractFormPlugin {

    private static final String CONFIG_TYPE = "config_type";
    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // The value goes back as the model holds it, with no check, so an empty field returns
            // whatever the model stores.
            this.getView().returnDataToParent(this.getModel().getValue(CONFIG_TYPE));
            this.getView().close();
        }

    }
}
