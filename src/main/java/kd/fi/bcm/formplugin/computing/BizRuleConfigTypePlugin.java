/*
 * A dialog plugin: clicking btn_ok sends the current value of the config_type field back to the
 * parent view and then closes the dialog.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizRuleConfigTypePlugin extends AbstractFormPlugin {

    private static final String CONFIG_TYPE = "config_type";
    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The literal here matches BTN_OK, which click compares against the key of the source
        // control.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            this.getView().returnDataToParent(this.getModel().getValue("config_type"));
            this.getView().close();
        }
    }
}
