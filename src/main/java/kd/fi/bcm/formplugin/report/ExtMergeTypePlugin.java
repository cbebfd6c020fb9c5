/*
 * When btn_confirm is clicked, sends the iskeepentity value back to the parent form as a string
 * and closes the dialog; a null value would throw at toString.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ExtMergeTypePlugin extends AbstractBaseFormPlugin {

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_confirm");
	}
	
	
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if("btn_confirm".equals(opkey)) {
        	this.getView().returnDataToParent(this.getModel().getValue("iskeepentity").toString());
        	this.getView().close();
        }
    }
    
}
