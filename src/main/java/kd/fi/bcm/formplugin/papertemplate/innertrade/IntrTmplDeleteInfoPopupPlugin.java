/*
 * Popup whose only action is the more button, registered in initialize: it hands the caller's
 * tmplIds custom parameter back to the parent form, both as return data and through
 * returnDataToParent, then closes.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 删除模板后弹窗提示插件
 */
public class IntrTmplDeleteInfoPopupPlugin extends AbstractFormPlugin {

    // 更多按钮
    private static final String BTN_MORE = "btnmore";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_MORE);
    }

    @Override
    public void click(EventObject evt) {
        String btnKey = ((Control) evt.getSource()).getKey();
        if (BTN_MORE.equals(btnKey)) {
            this.getView().setReturnData(this.getView().getFormShowParameter().getCustomParam("tmplIds"));
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParam("tmplIds"));
            this.getView().close();
        }
    }
}
