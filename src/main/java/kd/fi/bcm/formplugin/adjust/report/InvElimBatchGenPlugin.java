/*
 * Dialog for choosing how a batch of eliminations is generated. On btn_ok it returns a map holding
 * the genway field's value to the parent form and closes. btn_cancle is also registered for
 * clicks, but this click method acts only on btn_ok, so a cancel click reaches only the base
 * class's handling.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class InvElimBatchGenPlugin extends AbstractBaseFormPlugin  {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        this.addClickListeners("btn_cancle");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if("btn_ok".equals(key)){
            IDataModel model = getModel();
            IFormView view = getView();
            // The result is a map rather than a bare value, so the parent reads the choice under
            // the "genway" key.
            Map<String,Object> returnData = new HashMap<>();
            returnData.put("genway",model.getValue("genway"));
            view.returnDataToParent(returnData);
            view.close();
        }
    }
}
