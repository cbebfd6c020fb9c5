/*
 * Lets the user pick a dimension kind from the "dimchoice" combo; OK returns the chosen value to
 * the parent and closes. When BlackListUtils reports the "CMMerge" feature, option "2" is removed
 * from both the property's items and the control's displayed items.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.util.BlackListUtils;

public class NewDimPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        if (BlackListUtils.hasFeatureInCm("CMMerge")) {
            ComboEdit comboEdit = this.getControl("dimchoice");
            ComboProp comboProp = (ComboProp) comboEdit.getProperty();
            comboProp.getComboItems().removeIf(next -> "2".equals(next.getValue()));
            // The remaining items are copied and pushed to the control, so the rendered dropdown
            // also lacks option "2".
            List<ComboItem> comboItemList = comboProp.getComboItems().stream()
                    .filter(item -> !"2".equals(item.getValue()))
                    .map(item -> new ComboItem(item.getName(), item.getValue(), item.getImageKey()))
                    .collect(Collectors.toList());
            comboEdit.setComboItems(comboItemList);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            this.getView().returnDataToParent(this.getModel().getValue("dimchoice"));
            this.getView().close();
        }
    }

}
