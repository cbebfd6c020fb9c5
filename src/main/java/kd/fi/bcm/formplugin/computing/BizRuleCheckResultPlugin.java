/*
 * A small dialog for choosing a check result type. The "result_type" field starts from the "value"
 * parameter when one is passed, and btn_ok returns the field's current value to the parent form
 * and closes the dialog.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择执行校验的结果类型并返回给父页面
 *
 */

public class BizRuleCheckResultPlugin  extends AbstractFormPlugin {

    private static final String CONFIG_TYPE = "result_type";

    private static final String BTN_OK = "btn_ok";

    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a "value" parameter the field keeps its default.
        if(this.getView().getFormShowParameter().getCustomParam(VALUE) != null) {
            this.getModel().setValue("result_type", this.getView().getFormShowParameter().getCustomParam(VALUE));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if(BTN_OK.equals(key))  {
            // The raw field value is returned, not converted to text.
            this.getView().returnDataToParent(this.getModel().getValue("result_type"));
            this.getView().close();
        }
    }
}
