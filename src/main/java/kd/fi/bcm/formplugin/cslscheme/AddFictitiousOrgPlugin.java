/*
 * Collects a new fictitious organization's number, name, currency and flags in a dialog, checks
 * them, and returns a tree node to the parent form. On creation it fills the parent name from the
 * caller's custom parameter and presets the currency to the cached CNY record with status C. The
 * OK button runs checks in a fixed order and stops at the first failure with a tip: blank number,
 * pattern, dots and hyphens, duplicates among the caller's numbers, duplicates in the model's
 * member tree, name, then currency. Property changes keep the inner and outer flags exclusive and
 * stop the currency from being cleared.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

public class AddFictitiousOrgPlugin extends AbstractBaseBasicPlugIn {

	/**
	 * Field keys shared by click, which copies them into the node data, and propertyChanged, which
	 * keeps them exclusive.
	 */
	private static final String isinnerorg = "isinnerorg";
	private static final String isouterorg = "isouterorg";
	private static final String isindependentorg = "isindependentorg";

	@Override
	public void initialize() {
		super.initialize();
		addItemClickListeners("orgchangetoolbarap");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the OK button to click, where all validation and the return happen.
		this.addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String selectNodeName = (String) this.getFormCustomParam("selectNodeName");
		if (selectNodeName != null) {
			this.getModel().setValue("parentname", selectNodeName);
		}
		DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id",
				new QFBuilder("number", "=", "CNY").add("status", "=", "C").toArray());
		// If no CNY record with status C is found, the field stays empty and click refuses to
		// continue until a currency is chosen.
		if (currency != null) {
			this.getModel().setValue("currency", currency);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			// 先校验信息是否填写完整
			String number = (String) this.getModel().getValue("number");
			if (StringUtils.isBlank(number)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入编码", "AddFictitiousOrgPlugin_0",
						"fi-bcm-formplugin", new Object[0]));
				return;
			} else {
				// 判断是否编码是否符合规则
				String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
				Pattern pattern = Pattern.compile(regEx);
				Matcher matcher = pattern.matcher(number);
				if (!matcher.matches()) {
					String message = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
							"AddFictitiousOrgPlugin_1", "fi-bcm-formplugin", new Object[0]);
					this.getView().showTipNotification(message);
					return;
				}
				// The pattern still accepts "A..1", ".A" and "-A", so those are rejected here with
				// the same message.
				if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
					String message = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。",
							"AddFictitiousOrgPlugin_1", "fi-bcm-formplugin", new Object[0]);
					this.getView().showTipNotification(message);
					return;
				}
				// 不在组织视图下已经存在的编码中（新插入的组织）
				Set<String> existNumbers = new HashSet<String>();
				// The caller passes its existing numbers as a serialized string, which is decoded
				// into a set. If the parameter is absent, the set stays empty and this check
				// passes.
				String existNumbersStr = (String) this.getFormCustomParam("existNumbers");
				if (existNumbersStr != null) {
					existNumbers = (Set<String>) deSerializedBytes(existNumbersStr);
				}
				for (String tmp : existNumbers) {
					// The match ignores case, so "ab" clashes with an existing "AB".
					if (number.equalsIgnoreCase(tmp)) {
						this.getView().showTipNotification(ResManager.loadKDString("本组织视图已存在相同编码组织，请修改。",
								"AddFictitiousOrgPlugin_2", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
				// 系统中已经存在的编码
				DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "number",
						new QFBuilder("model", "=", this.getModelId()).toArray());
				for (DynamicObject obj : dcs) {
					if (number.equalsIgnoreCase(obj.getString("number"))) {
						this.getView().showTipNotification(ResManager.loadKDString("系统中该编码已存在。",
								"AddFictitiousOrgPlugin_3", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}

			String name = this.getModel().getValue("name").toString();
			if (StringUtils.isBlank(name)) {
				this.getView().showTipNotification(ResManager.loadKDString("请输入名称", "AddFictitiousOrgPlugin_4",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			if (currency == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择币别", "AddFictitiousOrgPlugin_5",
						"fi-bcm-formplugin", new Object[0]));
				return;
			}

			DynamicObject ctrlorg = (DynamicObject) this.getModel().getValue("ctrlorg");
			String focusNodeId = (String) this.getFormCustomParam("focusNodeId");
			// Builds a node under the caller's focused node, using a newly generated global long
			// id.
			TreeNode node = new TreeNode(focusNodeId, String.valueOf(GlobalIdUtil.genGlobalLongId()), null);
			Map<String, Object> data = new HashMap<>();
			data.put("number", number);
			// The number is stored both as number and as shownumber, and the node is marked as
			// fictitious with the string "1".
			data.put("shownumber", number);
			data.put("name", name);
			data.put("isFictitiousOrg", "1");
			data.put("storagetype", (String) this.getModel().getValue("storagetype"));
			data.put("aggoprt", (String) this.getModel().getValue("aggoprt"));
			data.put("currency.id", currency.getLong("id"));
			data.put("currency.name", currency.getString("name"));
			data.put(isinnerorg, (Boolean) this.getModel().getValue(isinnerorg));
			data.put(isouterorg, (Boolean) this.getModel().getValue(isouterorg));
			// New nodes start as non-leaf with copyfrom 0.
			data.put("isleaf", false);
			data.put("copyfrom", 0);
			node.setData(data);
			// The parent receives the node before the dialog closes.
			this.getView().returnDataToParent(node);
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// When both flags end up true, the one just ticked wins. For example, with inner already
		// ticked, ticking outer gives propName isouterorg, so inner is cleared.
		if (isinnerorg.equals(propName) || isouterorg.equals(propName)) {
			boolean isOuter = (boolean) this.getModel().getValue(isouterorg);
			boolean isInner = (boolean) this.getModel().getValue(isinnerorg);
			if (isOuter && isInner) {
				if (isinnerorg.equals(propName)) {
					this.getModel().setValue(isouterorg, false);
				} else {
					this.getModel().setValue(isinnerorg, false);
				}
			}
		} else if ("currency".equals(propName)) {
			DynamicObject currency = (DynamicObject) getModel().getValue("currency");
			if (currency == null) {
				// Clearing the currency is undone by writing the first change's old value back
				// into the data entity, so the field never stays empty after an edit.
				DynamicObject oldDate = (DynamicObject) e.getChangeSet()[0].getOldValue();
				getModel().getDataEntity().set("currency", oldDate);
				return;
			}
		}

	}
}
