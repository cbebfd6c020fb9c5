/*
 * Backs a settings dialog that builds and edits the intercompany formula Mf("difference
 * item","member model@field","seller model@field","purchaser model@field"). On creation the
 * difference-item dropdown is filled from an enum. The form is then loaded either by parsing an
 * incoming formula or from the purchaser default. Clicking one of the three text fields opens a
 * picker whose result comes back through closedCallBack into the hidden model and field values.
 * Confirm checks that the inputs are either all empty or all complete, rebuilds the formula text
 * from model and field numbers, and returns it with a display name to the parent before closing.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 往来函数设置：Mf("差额项","成员模型@字段","销售方模型@字段","采购方模型@字段")
 */
public class MfFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {
	/**
	 * Keys of form controls. Each of the three parameter slots (member, seller "f", purchaser
	 * "by") pairs a model basedata field, a field-id field and a clickable text showing "model
	 * name@field name".
	 */
	public static final String KEY_VALUE = "dvalue";
	public static final String KEY_MODEL = "extendmodel";
	public static final String KEY_FILED = "extendfieldid";
	public static final String KEY_FMODEL = "fextendmodel";
	public static final String KEY_FFILED = "fextendfieldid";
	public static final String KEY_BYMODEL = "byextendmodel";
	public static final String KEY_BYFILED = "byextendfieldid";
	public static final String BTN_CONFIRM = "confirm";
	public static final String KEY_TEXT = "modeltext";
	public static final String KEY_FTEXT = "fmodeltext";
	public static final String KEY_BYTEXT = "bymodeltext";

	/**
	 * Confirm and the three text fields get click listeners because the text fields act as buttons
	 * that open pickers. The three model basedata edits also report their F7 selection to this
	 * plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_CONFIRM,KEY_TEXT,KEY_FTEXT,KEY_BYTEXT);
		BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(MfFunctionSettingPlugin.KEY_MODEL);
		extendModelF7.addBeforeF7SelectListener(this);
		BasedataEdit fExtendModelF7 = (BasedataEdit) this.getControl(MfFunctionSettingPlugin.KEY_FMODEL);
		fExtendModelF7.addBeforeF7SelectListener(this);
		BasedataEdit byExtendModelF7 = (BasedataEdit) this.getControl(MfFunctionSettingPlugin.KEY_BYMODEL);
		byExtendModelF7.addBeforeF7SelectListener(this);
	}

	/**
	 * initValue runs before any value is set, so the dropdown items already exist when KEY_VALUE
	 * is assigned from a parsed formula.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initValue();
		// Edit mode. The incoming formula is parsed and split back into the four Mf parameters;
		// any parse or lookup failure is logged and shown to the user, and the form stays with
		// whatever values were already set.
		if(this.getFormCustomParam("formula")!=null) {// 编辑公式
			String formulaText = (String)this.getFormCustomParam("formula");
			ExpressParser parser = new ExpressParser();
			EncoderService encoder = new EncoderService();
			try {
				@SuppressWarnings("unchecked")
				Pair<String, List<IFormula>> pair = parser.parse(formulaText, encoder);
				// Only the first parsed formula is read. Its parameters are positional: 0 is the
				// difference item and 1 to 3 are "modelNumber@fieldNumber" strings for member,
				// seller and purchaser.
				ParamList paramList = pair.p2.get(0).getParamList();
				//差额项
				String dValue = paramList.get(0).toString();
				this.getModel().setValue(KEY_VALUE, dValue);
				//成员业务模型@成员字段
				String[] params = paramList.get(1).toString().split("@");
				// Model numbers are resolved within the current model only. This filter is reused
				// for all three lookups.
				QFilter filter = new QFilter("model","=",this.getModelId());
				DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name",
						new QFilter[] { filter, new QFilter("number", "=", params[0]) });
				// If the number matches no model, queryOne yields null and getLong throws, which
				// lands in the catch below.
				this.getModel().setValue(MfFunctionSettingPlugin.KEY_MODEL, modelDyn.getLong("id"));
				// The model is set even when the field number is not found. In that case the field
				// id and text keep their previous values.
				IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"), params[1]);
				if (field != null) {
					this.getModel().setValue(MfFunctionSettingPlugin.KEY_FILED, field.getId());
					this.getModel().setValue(MfFunctionSettingPlugin.KEY_TEXT,
							modelDyn.getString("name") + '@' + field.getName());
				}
				//销售方对账成员@成员字段
				String[] fParams = paramList.get(2).toString().split("@");
				DynamicObject fModelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name",
						new QFilter[] { filter, new QFilter("number", "=", fParams[0]) });
				this.getModel().setValue(MfFunctionSettingPlugin.KEY_FMODEL, fModelDyn.getLong("id"));
				IntrField fField = ExtDimHelper.getTmpFieldByNum(fModelDyn.getLong("id"), fParams[1]);
				if (fField != null) {
					this.getModel().setValue(MfFunctionSettingPlugin.KEY_FFILED, fField.getId());
					this.getModel().setValue(MfFunctionSettingPlugin.KEY_FTEXT,
							fModelDyn.getString("name") + '@' + fField.getName());
				}
				//采购方对账成员@成员字段
				String[] byParams = paramList.get(3).toString().split("@");
				DynamicObject byModelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name",
						new QFilter[] { filter, new QFilter("number", "=", byParams[0]) });
				this.getModel().setValue(MfFunctionSettingPlugin.KEY_BYMODEL, byModelDyn.getLong("id"));
				IntrField byField = ExtDimHelper.getTmpFieldByNum(byModelDyn.getLong("id"), byParams[1]);
				if (byField != null) {
					this.getModel().setValue(MfFunctionSettingPlugin.KEY_BYFILED, byField.getId());
					this.getModel().setValue(MfFunctionSettingPlugin.KEY_BYTEXT,
							byModelDyn.getString("name") + '@' + byField.getName());
				}
			} catch (Exception e1) {
				log.error("error",e1);
				this.getView().showTipNotification(ResManager.loadKDString("对账设置异常。", "MfFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
			}
		}else {
			this.setDefaultValue();
		}
		//隐藏字段
		this.getView().setVisible(false, MfFunctionSettingPlugin.KEY_MODEL, MfFunctionSettingPlugin.KEY_FILED, MfFunctionSettingPlugin.KEY_FMODEL,
				MfFunctionSettingPlugin.KEY_FFILED, MfFunctionSettingPlugin.KEY_BYMODEL, MfFunctionSettingPlugin.KEY_BYFILED,
				MfFunctionSettingPlugin.KEY_TEXT);
	}

	/**
	 * Confirm validates, builds the formula and hands it back. Each text key opens a picker scoped
	 * by a different custom parameter: "mergenode" for the member slot, "seller" for the seller
	 * slot and "purchaser" for the purchaser slot.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (Objects.equals(BTN_CONFIRM, key)) {
			if (!this.validate()) {
				return;
			}
			try {
				String formula = "";
				String name = "";
				// After validate() passes, the inputs are either all blank or all filled, so this
				// test only separates the two cases. When everything is blank, an empty formula
				// and an empty name are returned to the parent.
				if  (!isBlank(this.getValue(KEY_VALUE)) && !isBlank(this.getValue(KEY_FTEXT)) && !isBlank(this.getValue(KEY_BYTEXT))) {
					String dValue = (String)this.getValue(KEY_VALUE);
					String modelNumber = ((DynamicObject)this.getValue(KEY_MODEL)).getString("number");
					String fieldNumber = "";
					Long fieldId = (Long)this.getValue(KEY_FILED);
					// The stored field id is turned back into its number. If the lookup fails, the
					// number stays empty and the parameter becomes "modelNumber@".
					IntrField field = ExtDimHelper.getTmpFieldById(fieldId);
					if (field != null) {
						fieldNumber = field.getNumber();
					}
					String fModelNumber = ((DynamicObject)this.getValue(KEY_FMODEL)).getString("number");
					String fFieldNumber = "";
					Long ffieldId = (Long)this.getValue(KEY_FFILED);
					IntrField ffield = ExtDimHelper.getTmpFieldById(ffieldId);
					if (ffield != null) {
						fFieldNumber = ffield.getNumber();
					}
					String byModelNumber = ((DynamicObject)this.getValue(KEY_BYMODEL)).getString("number");
					String byFieldNumber = "";
					Long byfieldId = (Long)this.getValue(KEY_BYFILED);
					IntrField byfield = ExtDimHelper.getTmpFieldById(byfieldId);
					if (byfield != null) {
						byFieldNumber = byfield.getNumber();
					}
					// Example: difference item "A" with M1/F1, M2/F2 and M3/F3 yields the Mf code
					// followed by ("A","M1@F1","M2@F2","M3@F3"). This is the same layout that
					// afterCreateNewData splits back apart.
					formula = FormulaEnum.Mf.getCode() + "(\"" + dValue +"\",\"" +modelNumber+'@'+fieldNumber+"\",\""+ fModelNumber+'@'+fFieldNumber+"\",\""+ byModelNumber+'@'+byFieldNumber+"\")";
					// The display name shows only the difference item, for example the Mf text
					// followed by "(A)".
					name = String.format("%s(%s)", FormulaEnum.Mf.getText(),dValue);
				}

				Map<String, String> map = Maps.newHashMap();
				map.put("formula", formula);
				map.put("name", name);
				this.getView().returnDataToParent(map);
				this.getView().close();
			} catch (Exception e1) {
				log.error("error",e1);
				this.getView().showTipNotification(ResManager.loadKDString("对账设置异常。", "MfFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
			}
		}else if(Objects.equals(KEY_TEXT, key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			Long mergenode = (Long) this.getFormCustomParam("mergenode");
			formShowParameter.setCustomParam("filterModelId", mergenode);
			setFormShowParameter(this.getModel(),formShowParameter,MfFunctionSettingPlugin.KEY_MODEL, null, MfFunctionSettingPlugin.KEY_MODEL, MfFunctionSettingPlugin.KEY_FILED,KEY_TEXT);
			getView().showForm(formShowParameter);
		}else if(Objects.equals(KEY_FTEXT, key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			Long seller = (Long) this.getFormCustomParam("seller");
			formShowParameter.setCustomParam("filterModelId", seller);
			// The seller and purchaser pickers are also restricted to the digital data types
			// joined by commas. The member picker is not restricted this way.
			formShowParameter.setCustomParam("filterDatatype",String.join(",", IntrConstant.DIGITAL_DATA_TYPE));
			setFormShowParameter(this.getModel(),formShowParameter,MfFunctionSettingPlugin.KEY_MODEL, null, MfFunctionSettingPlugin.KEY_FMODEL, MfFunctionSettingPlugin.KEY_FFILED,KEY_FTEXT);
			getView().showForm(formShowParameter);
		}else if(Objects.equals(KEY_BYTEXT, key)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			Long purchaser = (Long) this.getFormCustomParam("purchaser");
			formShowParameter.setCustomParam("filterModelId", purchaser);
			formShowParameter.setCustomParam("filterDatatype",String.join(",", IntrConstant.DIGITAL_DATA_TYPE));
			setFormShowParameter(this.getModel(),formShowParameter,MfFunctionSettingPlugin.KEY_MODEL, null, MfFunctionSettingPlugin.KEY_BYMODEL, MfFunctionSettingPlugin.KEY_BYFILED,KEY_BYTEXT);
			getView().showForm(formShowParameter);
		}
	}
	
	/**
	 * Picker results come back here. The action id selects which slot setExtendValue fills.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		setExtendValue(this.getModel(), actionId,e.getReturnData());
	}
	
	/**
	 * 检验是否填写完整
	 * @return 全部为空或全部填写完整时为true
	 */
	private boolean validate() {
		// The all-empty check looks at the difference item and the seller and purchaser texts, not
		// at the member text. Once any of them is set, each slot is checked in order and only the
		// first missing one is reported.
		if ((isBlank(this.getValue(KEY_VALUE)) && isBlank(this.getValue(KEY_FTEXT)) && isBlank(this.getValue(KEY_BYTEXT))) ) {
			return true;
		}else {
			if (isBlank(this.getValue(KEY_VALUE))) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置“差额项业务类型”。", "MfFunctionSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			// The member slot is checked through its model and field ids only, because its text
			// field is hidden.
			if ((isBlank(this.getValue(KEY_MODEL)) || isBlank(this.getValue(KEY_FILED)))) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置“成员业务模型”。", "MfFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if ((isBlank(this.getValue(KEY_FMODEL)) || isBlank(this.getValue(KEY_FFILED)) || isBlank(this.getValue(KEY_FTEXT)))) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置“销售方对账成员”。", "MfFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if ((isBlank(this.getValue(KEY_BYMODEL)) || isBlank(this.getValue(KEY_BYFILED)) || isBlank(this.getValue(KEY_BYTEXT)))) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置“采购方对账成员”。", "MfFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * A value counts as blank when it is null or when its string form is blank. A Long of 0 prints
	 * as "0", so it counts as filled.
	 */
	private boolean isBlank(Object value) {
		if(value == null) {
			return true;
		}
		if(StringUtils.isBlank(value.toString())) {
			return true;
		}
		return false;
	}
	/**
	 * 默认值填充
	 */
	private void setDefaultValue() {
		Long extendModelId = (Long)this.getFormCustomParam("purchaser");
		this.getModel().setValue(MfFunctionSettingPlugin.KEY_MODEL, extendModelId);
		IntrField bisField = ExtDimHelper.getTmpFieldByNum(extendModelId,"INTR_001");
		String fieldName = "";
		if(bisField != null) {
			this.getModel().setValue(MfFunctionSettingPlugin.KEY_FILED, bisField.getId());
			fieldName= bisField.getName();
		}
		String modelName ="";
		DynamicObject modelDyn = (DynamicObject)this.getValue(MfFunctionSettingPlugin.KEY_MODEL);
		if(Objects.nonNull(modelDyn)) {
			modelName= modelDyn.getString("name");
		}
		// The text is always written. A missing model or field leaves that side empty, for example
		// "X@" or "@Y".
		this.getModel().setValue(KEY_TEXT, modelName+ '@' + fieldName);
	}
	
	/**
	 * 差额项参数值初始化
	 */
	private void initValue(){
		QFilter filter = new QFilter("model", "=", this.getFormCustomParam("KEY_MODEL_ID"));
		filter.and("status", "=", "C");
		filter.and("number","=","INTR_001");//差额项枚举
		DynamicObjectCollection fieldList = QueryServiceHelper.query("bcm_structofextend",
				"id,number,name,enumitem", new QFilter[] { filter });
		if(0 == fieldList.size()) {
			return ;
		}

        // Only the first matching structure row is used.
        String enumitemId = fieldList.get(0).getString("enumitem");
        QFilter enumFilter = new QFilter("enumitemid", "=", Long.parseLong(enumitemId));
        DynamicObjectCollection enumvalueList = QueryServiceHelper.query("bcm_enumvalue",
                "id,enumvalue,name", new QFilter[] { enumFilter });
        ComboEdit comboEdit = (ComboEdit) this.getControl(MfFunctionSettingPlugin.KEY_VALUE);
        List<ComboItem> data = new ArrayList<>(enumvalueList.size());
        for (DynamicObject obj : enumvalueList) {
        	String enumvalue = obj.getString("enumvalue");
            // Each enum value serves as both the caption and the stored value. A parsed difference
            // item therefore matches an item only if it equals one of the enum values.
            data.add(new ComboItem(new LocaleString(enumvalue), enumvalue));
        }
        comboEdit.setComboItems(data);
	}
}
