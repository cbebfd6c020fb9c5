package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MergeChooseParamPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Only btn_ok is handled. btn_cancel is registered but falls through the switch without
        // returning data or closing.
        addClickListeners("btn_cancel", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                // Returns the checkbox value as a Boolean, which may be null if the field is
                // unset.
                Boolean checkMerge = (Boolean) getModel().getValue("checkmerge");
                getView().returnDataToParent(checkMerge);
                getView().close();
                break;
        }
    }
}
