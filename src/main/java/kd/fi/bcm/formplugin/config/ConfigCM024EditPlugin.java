/*
 * Shows or hides the "ignore dimensionless report" field. When data is bound, the field is visible
 * only for number CM024 with config "1". When config changes, it is visible whenever the new value
 * is anything other than "0".
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConfigCM024EditPlugin extends ConfigEditPlugin {


    private static final String BTNSAVE = "btnsave";

    private static final String NUMBER = "number";
    private static final String CONFIG = "config";

    private static final String IGNOREDIMENSIONLESREPORT = "ignoredimensionlesreport";

    private final static Log LOG = LogFactory.getLog(ConfigCM024EditPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNSAVE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The number is cast to String and compared case-insensitively.
        String configNumber = (String) this.getValue(NUMBER);
        //判断配置号
        if (configNumber.equalsIgnoreCase("CM024") && this.getValue(CONFIG).toString().equalsIgnoreCase("1")) {
            //忽略-维度无关报表
            this.getView().setVisible(true, IGNOREDIMENSIONLESREPORT);
        } else {
            this.getView().setVisible(false, IGNOREDIMENSIONLESREPORT);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase("config")) {
            // The new value is compared to the string "0". For example, "1" shows the field and
            // "0" hides it.
            this.getView().setVisible(!"0".equals(e.getChangeSet()[0].getNewValue()), IGNOREDIMENSIONLESREPORT);
        }
    }
}
