/*
 * Dialog for choosing a range from a radio group: OK returns the selected integer to the parent
 * view, Close returns nothing, and both then close the dialog. When the caller passes isOnlyEntity
 * as "true", option "2" is preselected and the onlyself control is disabled.
 */
package kd.fi.bcm.formplugin.prepare;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class PeriodManageOrgRangePlugin extends AbstractBaseListPlugin {

    private static final String BTN_OK = "btn_ok";

    private static final String BTN_CLOSE = "btn_close";

    private static final String RADIO_GROUP = "radiogroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CLOSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key is lowercased so it matches the lowercase button constants.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        // Stays -1 only on Close, where nothing is sent back.
        int range = -1;
        switch (key){
            case BTN_CLOSE:
                break;
            case BTN_OK:
                range = this.getModel().getDataEntity().getInt(RADIO_GROUP);
                this.getView().returnDataToParent(range);
                break;
        }
        // Runs for every clicked control, including any that match neither case.
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isOnlyEntity = (String)this.getFormCustomParam("isOnlyEntity");
        // Only the exact string "true" triggers this; any other value leaves the defaults.
        if(StringUtils.isNotEmpty(isOnlyEntity) && "true".equals(isOnlyEntity)){
            this.getModel().setValue(RADIO_GROUP, "2");
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "onlyself" });
        }

    }
}
