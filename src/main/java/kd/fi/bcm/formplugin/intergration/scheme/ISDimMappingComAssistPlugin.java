/*
 * Runs a dialog that prefills a default value from the srcmemnum parameter; on btn_ok it returns
 * the current value to its opener and closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 配置方案中维度映射的辅助默认值配置
 */
public class ISDimMappingComAssistPlugin extends AbstractBaseFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 选中的src默认值
        this.getModel().setValue("defaultvalue", formShowParameter.getCustomParam("srcmemnum"));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_cancel", "btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_ok".equals(key)) {
            // Reads the field at confirm time, so edits made after the prefill are the ones
            // returned.
            String defaultvalue = (String) this.getModel().getValue("defaultvalue");
            this.getView().returnDataToParent(defaultvalue);
            this.getView().close();
        }
    }

}
