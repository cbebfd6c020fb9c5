/*
 * Fills a result dialog from its show parameters: a title, a fixed localized completed label and
 * an HTML message. When more detail exists, a button replaces it with an operation result form
 * opened on the parent view.
 */
package kd.fi.bcm.formplugin.task;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationResultPlugin extends AbstractFormPlugin {
	private static final String BTN_MORE = "btnmore";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { BTN_MORE });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = getView().getFormShowParameter();
		Label label = this.getControl("ftitle");
		Label labelap1 = this.getControl("labelap1");
		label.setText((String) parameter.getCustomParam("title"));
		labelap1.setText(ResManager.loadKDString("已完成", "OperationResultPlugin_0", "fi-bcm-formplugin", new Object[0]));
		Html content = this.getControl("fcontent");
		content.setConent((String) parameter.getCustomParam("errorMsg"));
		// This compares references, so the button shows only when hasMore is the Boolean.TRUE
		// instance; absent, false or null hides it.
		if (Boolean.TRUE != (Boolean) parameter.getCustomParam("hasMore")) {
			getView().setVisible(false, new String[] { BTN_MORE });
		}
	}

	@Override
	public void click(EventObject evt) {
		if (BTN_MORE.equals(((Control) evt.getSource()).getKey())) {
			FormShowParameter param = getView().getFormShowParameter();
			IFormView view = getView();
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("ide_showoperationresult");
			parameter.setCaption((String) param.getCustomParam("formTitle"));
			parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
			parameter.setCustomParam("operateName", param.getCustomParam("operateName"));
			// The detail form is opened on the parent view and that view's actions are sent before
			// this dialog closes, so the form outlives it.
			view.getParentView().showForm(parameter);
			view.sendFormAction(view.getParentView());
			view.close();
		}
	}
}
