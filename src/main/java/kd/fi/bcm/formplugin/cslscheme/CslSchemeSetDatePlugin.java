/*
 * Runs a small dialog that collects an effective date and hands it back to the form that opened
 * it. The label can take its text from a "text" parameter set by the caller. Pressing OK without a
 * date only shows a tip and keeps the dialog open.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

public class CslSchemeSetDatePlugin extends AbstractBaseBasicPlugIn {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String text=(String) this.getFormCustomParam("text");
		if(!StringUtils.isBlank(text))
		{
			// The label keeps its designed text unless the caller passed a non-blank "text"
			// parameter.
			Label labelap = (Label)this.getControl("labelap");
			labelap.setText(text);
		}		
	}

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	
	@Override
	public void click(EventObject evt) {
		String key=((Control)evt.getSource()).getKey();
		if(key.equals("btnok")){
			// The chosen date is returned as a java.util.Date through returnDataToParent. The
			// parent receives it in its close callback, and the dialog closes only after that.
			Date enableDate = (Date)this.getModel().getValue("enabledate");
			if(enableDate == null){
				this.getView().showTipNotification(ResManager.loadKDString("请选择生效日期。", "CslSchemeSetDatePlugin_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			this.getView().returnDataToParent(enableDate);
			this.getView().close();
		}
	}
}
