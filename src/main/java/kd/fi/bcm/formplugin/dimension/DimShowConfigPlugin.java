/*
 * Dialog for choosing which member page tab to show: it preselects the radio group from the
 * opener's pageItem parameter and, on OK, hands the chosen value back to the parent before
 * closing, while Close just closes without returning anything.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.form.control.Control;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/*
显示维成员页签配置
 */
public class DimShowConfigPlugin extends AbstractBaseFormPlugin {
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_CLOSE = "btn_close";
    private static final String PAGE_ITEM = "pageItem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_CLOSE, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An absent or empty pageItem leaves the radio group at its form default.
        String customParam = (String) getView().getFormShowParameter().getCustomParam(PAGE_ITEM);
        if(StringUtils.isNotEmpty(customParam)){
            getModel().setValue("pagetyperadiogroup",customParam);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Lower-casing with a fixed locale keeps the match against the lower-case constants
        // independent of the server's default locale.
        String key = source.getKey().toLowerCase(Locale.ENGLISH);
        switch (key){
            case BTN_OK:{
                getView().returnDataToParent(getModel().getValue("pagetyperadiogroup"));
                getView().close();
            }break;
            case BTN_CLOSE:{
                getView().close();
            }break;
        }
    }
}
