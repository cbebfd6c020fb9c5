/*
 * Option dialog: OK returns the checkmerge value to the parent and closes, and cancel closes
 * without returning data.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MergeChooseParamPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // btn_ok returns the checkbox value and closes; btn_cancel closes without returning data.
        addClickListeners("btn_cancel", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Keys other than the two buttons fall through and do nothing.
        switch (key) {
            case "btn_ok":
                Boolean checkMerge = (Boolean) getModel().getValue("checkmerge");
                getView().returnDataToParent(checkMerge);
                getView().close();
                break;
            case "btn_cancel":
                getView().close();
                break;
        }
    }
}
