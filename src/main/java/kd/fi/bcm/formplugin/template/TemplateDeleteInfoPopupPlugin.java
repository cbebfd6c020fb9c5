/*
 * Popup whose "btnmore" button hands the templateId custom parameter back to the opening view,
 * both as return data and through returnDataToParent, and then closes the popup.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TemplateDeleteInfoPopupPlugin extends AbstractFormPlugin {
	private static final String BTN_MORE="btnmore";
	@Override
	public void initialize() {
		addClickListeners(BTN_MORE);
	}

	@Override
	public void click(EventObject evt) {
		// Clicks on any other control do nothing.
		if(BTN_MORE.equals(((Control) evt.getSource()).getKey())){
			getView().setReturnData(getView().getFormShowParameter().getCustomParam("templateId"));
			getView().returnDataToParent(getView().getFormShowParameter().getCustomParam("templateId"));
			getView().close();
		}
	}
}
