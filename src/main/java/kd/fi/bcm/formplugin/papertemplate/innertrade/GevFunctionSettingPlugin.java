/*
 * Backs the settings dialog for the Gev fetch function by turning a chosen extend model and field
 * into a formula string and a display name, and back again. When the dialog opens with a formula
 * custom param, it parses that formula to prefill the model, field and combined text values.
 * Clicking the text opens the shared member picker, and the picker's close callback writes the
 * three values back through the interface helpers. Confirming checks the text and returns the
 * formula to the parent form.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 取数函数——Gev
 */

public class GevFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {



	public static final String KEY_MODEL = "extendmodel";

	public static final String KEY_FILED = "fieldid";

	public static final String BTN_CONFIRM = "confirm";

	public static final String KEY_TEXT = "modeltext";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_CONFIRM,KEY_TEXT);
		BasedataEdit extendModelF7 = this.getControl(KEY_MODEL);
		extendModelF7.addBeforeF7SelectListener(this);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		if (getFormCustomParam("formula") != null){

			String formula = getFormCustomParam("formula");
			ExpressParser parser = new ExpressParser();
			EncoderService encoder = new EncoderService();
			try {
				Pair<String, List<IFormula>> pair = parser.parse(formula,encoder);
				ParamList paramList = pair.p2.get(0).getParamList();
				// The first parameter holds the model and field numbers joined by '@', so "M1@F1"
				// gives {"M1","F1"}. A parameter without '@' makes params[1] fail, and the catch
				// below reports it.
				String[] params = paramList.get(0).toString().split("@");
				QFilter filter = new QFilter("model","=",getModelId());
				// The extend model is looked up by number within the current model; if none
				// matches, modelDyn is null and the exception is logged and shown by the catch
				// below, leaving the fields empty.
				DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter,new QFilter("number","=",params[0])});
				IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"), params[1]);

				getModel().setValue(KEY_MODEL,modelDyn.getLong("id"));
				// Without a matching field only the model is prefilled, and the text stays empty,
				// so validate still asks for a choice.
				if(field != null){
					getModel().setValue(KEY_FILED,field.getId());
					getModel().setValue(KEY_TEXT,modelDyn.getString("name") + "@"+field.getName());
				}

			}catch (Exception ex){
				log.error("error",ex);
				this.getView().showTipNotification(ResManager.loadKDString("公式设置异常。", "GevFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
			}

		}

		// The model and field controls are hidden whether or not prefill succeeded. Users see only
		// the combined text, while confirm reads these hidden values.
		getView().setVisible(false,new String[]{KEY_MODEL,KEY_FILED});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		String key = ((Control) evt.getSource()).getKey();
		// 确认
		if (Objects.equals(BTN_CONFIRM, key) && validate()) {
			// Validation checks only the text, so this relies on the model having been set
			// together with it by prefill or by the picker callback.
			String modelNumber = ((DynamicObject)this.getValue(KEY_MODEL)).getString("number");
			String modelName = ((DynamicObject)this.getValue(KEY_MODEL)).getString("name");
			String fieldNumber = "";
			String fieldName = "";

			Long fieldId = (Long) this.getValue(KEY_FILED);
			// When the field id has no match, the field number stays empty and the formula ends in
			// '@'.
			IntrField field = ExtDimHelper.getTmpFieldById(fieldId);
			if (field != null) {
				fieldNumber = field.getNumber();
				fieldName = field.getName();
			}

			// For model M1 and field F1 this yields the Gev code followed by ("M1@F1"), the shape
			// that afterCreateNewData splits on '@' when the dialog is reopened.
			String formula = FormulaEnum.Gev.getCode()+"(\"" +modelNumber+"@"+fieldNumber+"\")";



			Map<String, String> map = Maps.newHashMap();
			map.put("formula", formula);
			// The display name uses names rather than numbers, giving the Gev text followed by
			// (Model A@Field B).
			map.put("name", String.format("%s(%s@%s)", FormulaEnum.Gev.getText(),modelName,fieldName));

			this.getView().returnDataToParent(map);
			this.getView().close();


		}
		// 选择取数成员
		else if(Objects.equals(KEY_TEXT, key)){
			FormShowParameter formShowParameter = new FormShowParameter();
			// A null caption falls back to the default picker caption, and ACTION_ID tags the
			// callback so setExtendValue will accept it.
			setFormShowParameter(this.getModel(),formShowParameter,ACTION_ID,null,KEY_MODEL,KEY_FILED,KEY_TEXT);
			this.getView().showForm(formShowParameter);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Every close is passed on, and setExtendValue ignores callbacks whose action id is not
		// ACTION_ID.
		setExtendValue(this.getModel(),actionId,evt.getReturnData());
	}


	/**
	 * Returns false and shows a tip when the combined text is empty, which blocks confirm.
	 */
	private boolean validate() {


		if (StringUtils.isEmpty((String) this.getValue(KEY_TEXT))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请设置“取数成员”。","GevFunctionSettingPlugin_1","fi-bcm-formplugin",new Object[0]));
			return false;
		}

		return true;
	}
}
