/*
 * When a new form is created, reads the "bizRuleId" custom parameter passed to the form. It loads
 * the debug and content fields of that bcm_bizruleentity row and shows each one in a code-edit
 * control with the same key. Nothing is loaded when the parameter is absent or is an Integer.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizRuleConfigPreviewPlugin extends AbstractBasePlugIn {

	private static final String DEBUG = "debug";
	private static final String CONTENT = "content";
	private static final String bizRuleId = "bizRuleId";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Object customParam = getView().getFormShowParameter().getCustomParam(bizRuleId);
		if (customParam == null || customParam instanceof Integer) return;

		// Only a Long is expected here; a parameter of any type other than Integer or Long makes
		// this cast fail.
		long ruleId = (Long) customParam;

		// Selects just the two displayed fields, filtered on the rule id.
		DynamicObject rule = QueryServiceHelper.queryOne("bcm_bizruleentity", String.join(",", DEBUG, CONTENT),
				new QFilter[]{new QFilter("id", "=", ruleId)});

		CodeEdit debug = this.getControl(DEBUG);
		CodeEdit content = this.getControl(CONTENT);
		debug.setText(rule.getString(DEBUG));
		content.setText(rule.getString(CONTENT));
	}
}
