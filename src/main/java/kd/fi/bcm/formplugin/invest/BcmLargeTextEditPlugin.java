/*
 * Lets a user view or edit one long text passed in by the calling page and hands the result back.
 * The text arrives as a custom parameter under the field key and is copied into the text area when
 * data is created. On OK it is returned to the parent in a one-entry map before the page closes,
 * and a true lock parameter makes the page read-only.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BcmLargeTextEditPlugin extends AbstractFormPlugin {

    private String textAreaFieldKey = "textareafield";

    @Override
    public void initialize() {
        this.addClickListeners("btnok");
        // The parameter is cast to boolean only after the null check, so an absent lock leaves the
        // page editable; when locked, OK is hidden and the cancel button is relabelled as the way
        // out.
        if(getView().getFormShowParameter().getCustomParam("lock") != null && (boolean) getView().getFormShowParameter().getCustomParam("lock")) {
            this.getView().setEnable(false, textAreaFieldKey);
            this.getView().setVisible(false, "btnok");
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("btncancel", "text", ResManager.loadKDString("完成", "BcmLargeTextEditPlugin_0", "fi-bcm-formplugin"));
        }


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().getModel().setValue(textAreaFieldKey, getView().getFormShowParameter().getCustomParams().get(textAreaFieldKey));
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if ("btnok".equals(key)) {
            Object obj = getView().getModel().getValue(textAreaFieldKey);
            Map<String, String> keyValue = new HashMap<>();
            // A null value is sent back as an empty string, so the parent receives text under the
            // same key it passed in.
            keyValue.put(textAreaFieldKey, obj == null ? "" : obj.toString());
            getView().returnDataToParent(keyValue);
            getView().close();
        }
    }
}
