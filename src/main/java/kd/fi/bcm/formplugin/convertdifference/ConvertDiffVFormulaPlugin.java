/*
 * Adds a conversion-difference currency choice, before or after conversion, to the formula member
 * panel, and appends it to the generated formula. addFieldToMemberpanel builds a required two-item
 * combo. dealmembValues seeds it from the incoming Currency member, then removes Currency from the
 * map and fills missing user-defined dimensions. addFormulaParam writes the chosen value as a "C."
 * argument. Changing the currency reloads the audit trail member for the current model, and
 * picking a rate-type account hides most member fields, including the combo.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;

public class ConvertDiffVFormulaPlugin extends VFormulaPlugin {
	/**
	 * Key shared by the panel field, the combo field and the model property, so getValue,
	 * setValue, setVisible and the propertyChanged name check all use this one string.
	 */
	private String cvtdiffcurrency = "cvtdiffcurrency";
	private String CvtBefore = "CvtBefore";
	private String CvtAfter = "CvtAfter";


	@Override
	public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
		//币别下拉字段（折算前/折算后）

		FieldAp f7Field =new FieldAp();
		f7Field.setName(new LocaleString(ResManager.loadKDString("\u5e01\u522b", "ConvertDiffVFormulaPlugin_0", "fi-bcm-formplugin", new Object[0])));
		f7Field.setKey(cvtdiffcurrency);
		f7Field.setFieldId(cvtdiffcurrency);
		f7Field.setFieldTextAlign("center");
		f7Field.setTextAlign("right");
		f7Field.setAlignSelf("center");
		f7Field.setStyle(style);
		f7Field.setLabelDirection("h");

		ComboField comboField = new ComboField();
		comboField.setKey(cvtdiffcurrency);
		List<ComboItem> comboItems = Lists.newArrayList();
		// The item values CvtBefore and CvtAfter are what propertyChanged compares against and
		// what addFormulaParam writes into the formula text.
		ComboItem item1=new ComboItem(1,new LocaleString(ResManager.loadKDString("\u6298\u7b97\u524d\u5e01\u522b", "ConvertDiffVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0]) ), CvtBefore);
		ComboItem item2=new ComboItem(2,new LocaleString(ResManager.loadKDString("\u6298\u7b97\u540e\u5e01\u522b", "ConvertDiffVFormulaPlugin_2", "fi-bcm-formplugin", new Object[0])), CvtAfter);
		comboItems.add(item1);
		comboItems.add(item2);
		comboField.setItems(comboItems);
		comboField.setMustInput(true);

		f7Field.setField((Field) comboField);
		// Firing update events makes a combo change reach propertyChanged, which swaps the audit
		// trail member.
		f7Field.setFireUpdEvt(true);
		fieldsetpanelap.getItems().add(f7Field);
	}


	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	@Override
	public void dealmembValues(Map<String, String> membValues) {
		super.dealmembValues(membValues);
		String accountNum = membValues.get(SysDimensionEnum.Account.getShortnumber());
		// Visibility is applied from the incoming account number before the combo is filled, so a
		// rate-type account hides the combo from the start.
		setVisible(accountNum);


		String cvtcy = membValues.get(SysDimensionEnum.Currency.getShortnumber());
		// A TraDif audit trail ignores the incoming currency; for example, Currency "CNY" with
		// audit trail TraDif still sets the combo to CvtAfter.
		if ("TraDif".equals(membValues.get(SysDimensionEnum.AuditTrail.getShortnumber()))) {
			cvtcy = null;
		}
		//cvtcy 为空则插入CvtAfter
		getModel().setValue(cvtdiffcurrency, cvtcy != null ? cvtcy : CvtAfter);

		// Currency is dropped only after it has been read; from here on it is carried by the
		// combo, not by the member map.
		membValues.remove(SysDimensionEnum.Currency.getShortnumber());


		// Each user-defined dimension absent from the map gets a default of its key plus "None",
		// e.g. "UD1" becomes "UD1None"; keys already present are kept.
		userDefinedDim.forEach(s -> {
			if (!membValues.containsKey(s)) membValues.put(s, s + "None");
		});


	}

	/**
	 * With CvtBefore selected, the appended text is ,"C.CvtBefore" after the existing formula
	 * arguments.
	 */
	@Override
	public void addFormulaParam(StringBuffer formula) {
		//追加币别参数
		formula.append(",\"C.").append(getModel().getValue(cvtdiffcurrency)).append('"');
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		//科目变更
		if ("bcm_accountmembertree".equals(name)) {
			DynamicObject dy = (DynamicObject) getModel().getValue(name);
			if (dy == null) {
				return;
			}
			setVisible(dy.getString("number"));
		}


		/**
		 * 折算币别变更，那么审计跟踪就会变化
		 */
		else if (cvtdiffcurrency.equals(name)) {
			// Any value other than CvtBefore, including CvtAfter, falls through to the EntityInput
			// member.
			String cv = getModel().getValue(cvtdiffcurrency).toString();
			String number = null;
			if (CvtBefore.equals(cv)) {
				number = "ATTotal";
			} else {
				number = "EntityInput";
			}
			// The audit trail member is looked up by the current model id and the chosen number,
			// read through the cache.
			DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree","id, number, name", new QFBuilder("model", "=", getModelId()).add("number","=",number).toArray());
			getModel().setValue("bcm_audittrialmembertree", dy);
		}
	}


	// 设置视图字段的显示
	private void setVisible(String number) {
		if (number == null) {
			return;
		}
		// A rate account number switches the panel to show only account, year and period; other
		// keys follow the ticketer's own visibility flag.
		boolean isRate = SysMembConstant.rateNumbers.contains(number);
		FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
		ticketer.forEach(member -> {
			String key = member.getKey();
			if (isRate && !"bcm_accountmembertree".equals(key) &&  !"bcm_fymembertree".equals(key)
					&&  !"bcm_periodmembertree".equals(key)) {
				getView().setVisible(false, key);
			} else {
				getView().setVisible(member.getValue().isVisable(), member.getKey());
			}
		});
		// The currency combo is shown exactly when the account is not a rate account.
		getView().setVisible(!isRate , cvtdiffcurrency);
		getView().updateView("membfieldpanel");
	}
}
