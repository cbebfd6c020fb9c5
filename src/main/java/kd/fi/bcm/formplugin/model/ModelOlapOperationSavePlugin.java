/*
 * Saves a model OLAP scheme that arrives Base64-serialized in the scheme show parameter, once the
 * user gives it a name. A code-rule number is filled in when the form is created. On the OK click
 * the name is checked, and the scheme takes the message param plus the form's name, number and
 * remark. It is then converted to a dynamic object and saved. The parent receives "save_success"
 * before the form closes.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ModelOlapOperationSavePlugin extends AbstractBaseFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_ok");
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// The number is generated by the code rule for the given entity and field and written to
		// the number field.
		String number = CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime");
		this.getModel().setValue("number", number);

	}

	private ModelOlapScheme getModelOlapScheme() {
		return (ModelOlapScheme) SerializationUtils.deSerializeFromBase64(
				(String) this.getView().getFormShowParameter().getCustomParam("scheme"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		// An empty name shows a notification and returns before anything is deserialized or saved.
		if (StringUtil.isEmptyString(name.getLocaleValue())) {
			getView().showTipNotification(ResManager.loadKDString("\u65b9\u6848\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002",
					"ModelOlapOperationSavePlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String message = (String) formShowParameter.getCustomParam("message");
		ModelOlapScheme modelOlapScheme = getModelOlapScheme();
		modelOlapScheme.setDetailmsg(message);
		modelOlapScheme.setName(this.getModel().getValue("name").toString());
		modelOlapScheme.setNumber(this.getValue("number").toString());
		modelOlapScheme.setRemark(this.getModel().getValue("remark").toString());
		DynamicObject dynamicObject = modelOlapScheme.toDy();
		// The name is set again from the raw model value, so the saved object holds the locale
		// value rather than the string passed to setName.
		dynamicObject.set("name", this.getModel().getValue("name"));
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
		this.getView().returnDataToParent("save_success");
		this.getView().close();
	}


}
