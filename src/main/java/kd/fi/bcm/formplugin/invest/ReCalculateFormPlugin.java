/*
 * A confirmation dialog for equity recalculation returns the chosen options to its caller as a
 * string map. Both btn_ok and btnok run the same handler. Each field is read only if the entity
 * type declares that property, so one plugin serves form layouts with different field sets.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReCalculateFormPlugin extends AbstractBaseFormPlugin {
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key) || "btnok".equals(key)) {
            HashMap<String, String> return_data = new HashMap<>();
            // The property check avoids reading a field that this form layout does not have.
            if (this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("staticstock")) {
                // The Boolean is sent as the text "true" or "false".
                return_data.put("staticstock", this.getModel().getValue("staticstock").toString());
            }
            if (this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("dynamicstock")) {
                return_data.put("dynamicstock", this.getModel().getValue("dynamicstock").toString());
                // This check runs only when dynamicstock exists, yet it also reads staticstock, so
                // such a form must have both. If neither is ticked, the return stops before
                // anything is sent back.
                if (!(Boolean) this.getModel().getValue("staticstock") && !(Boolean) this.getModel().getValue("dynamicstock")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择股权重算内容！", "ReCalculateFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            // caltype and radiogroupfield both write calcType. If a form has both, radiogroupfield
            // wins because it is put later; calcRange works the same way.
            if (this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("caltype")) {
                return_data.put("calcType", (String) this.getModel().getValue("caltype"));
            }
            if (this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("calcrange")) {
                return_data.put("calcRange", (String) this.getModel().getValue("calcrange"));
            }
            if (this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("radiogroupfield")) {
                return_data.put("calcType", (String) this.getModel().getValue("radiogroupfield"));
            }
            if (this.getModel().getDataEntity().getDynamicObjectType().getProperties().containsKey("radiogroupfield1")) {
                return_data.put("calcRange", (String) this.getModel().getValue("radiogroupfield1"));
            }
            this.getView().returnDataToParent(return_data);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok", "btnok");
    }
}
