/*
 * Click listeners for both buttons are registered at initialization, but only the OK key triggers
 * an action: it reads the picker value from the model, formats it, passes the string back and
 * closes the page.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * @description 日期选择页面，确认时将所选日期以 yyyy-MM-dd 格式返回父页面
 * 
 */
public class DatePickFormPlugin extends AbstractFormPlugin {

	private static final String DATEPICK = "datepick";
	private static final String CANCEL = "btncancel";
	private static final String OK = "btnok";

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(CANCEL, OK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// A cancel click also reaches this method but matches no branch, so only the base click
		// handling runs.
		Control control = (Control) evt.getSource();
		String opkey = control.getKey();
		 if(OK.equals(opkey)) {
			Date currentDate = (Date) this.getModel().getValue(DATEPICK);
			String datestr = DateTimeUtils.format(currentDate, "yyyy-MM-dd");
			this.getView().returnDataToParent(datestr);
			this.getView().close();
		}
	}
}
