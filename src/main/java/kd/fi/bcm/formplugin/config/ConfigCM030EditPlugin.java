/*
 * Drives the "shownoleafnode" field from the config and json values. The field is visible only
 * while config is "0". Its value is copied from json, defaulting to true when json is empty.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.util.StringUtils;

public class ConfigCM030EditPlugin extends ConfigEditPlugin {

    private static final String JSON = "json";

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setProNonLeafOfCM030();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase("config")) {
            // Unlike the bind-time check, this reads the changed value directly from the event's
            // first change entry.
            this.getView().setVisible("0".equals(e.getChangeSet()[0].getNewValue()), "shownoleafnode");
        }
    }

    @Override
    protected void initControlFromAdditionField() {
        // Copies the json value unchanged into the field.
        getModel().setValue("shownoleafnode",getModel().getValue(JSON));
    }

    private void setProNonLeafOfCM030() {
        this.getView().setVisible("0".equals(this.getModel().getValue("config")), "shownoleafnode");
        Object value = this.getModel().getValue(JSON);
        // A null or empty json value makes the field default to true.
        if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
            //默认为true
            this.getModel().setValue("shownoleafnode", true);
        } else {
            this.getModel().setValue("shownoleafnode", value);
        }
        // Clears the dirty state so that setting the default does not mark the form as changed.
        this.getModel().setDataChanged(false);
    }



}
