/*
 * Drives the dialog where a data push scheme's number, name, apply scope and description are
 * entered, and hands them back to the calling form. When the dialog opens, afterCreateNewData
 * reads the custom parameters. In the "save as" case it loads the existing scheme by name, copies
 * its apply scope into the model and caches its creator. It caches the model id and table name in
 * the page cache, where validate() and click() read them later. On btn_ok the input is checked for
 * blanks, allowed characters and duplicates within the model; only when that passes is the map
 * returned to the parent and the dialog closed.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;

/**
 * @Description 数据推送方案基本信息
 *
 */
public class EADataPushSchemBasePlugin extends AbstractAdjustBasePlugin{

	private static final Log log = LogFactory.getLog(EADataPushSchemBasePlugin.class);

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * matches() is applied to the whole string, so "EA_01" passes while "EA-01" or "EA 01" fail;
	 * an empty string fails because "+" needs at least one character.
	 */
	private static Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only btn_ok is registered here; the else branch in click() closes the dialog for any
		// other Button click that reaches it.
		addClickListeners("btn_ok");
	}

	@Override
	public void afterBindData(EventObject e) {
	}

	/**
	 * For "save as", the scheme is looked up by name within the model; the model and table name
	 * are cached in every case so validate() and the return data can read them later.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		IDataModel model = getModel();
		/* 是否另存为 */
		if (customParams.get("schemename") != null) {
			String schemeName = customParams.get("schemename").toString();
			QFilter qFilter = new QFilter("name", "=", schemeName);
			if (customParams.get("model") != null) {
				// The model parameter is optional; without it the scheme is matched by name alone.
				// Long.valueOf throws NumberFormatException if the value is not numeric.
				qFilter = qFilter.and(new QFilter("model", "=", Long.valueOf(customParams.get("model").toString())));
			}
			DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_ea_datapushschemdata", "id,name,number,model,applyscope,creator", qFilter.toArray());
			if(dyObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("该方案还未保存，不能另存为!","EADataPushSchemBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
				// Returning here skips the caching below, so the page cache gets no "model" entry
				// and validate() will later stop at its model check.
				return;
			}
			model.setValue("applyscope", dyObj.get("applyscope"));
			// The creator is cached so click() can pass it back and the saved copy can keep the
			// original creator.
			this.getPageCache().put("save_as", "1");
			this.getPageCache().put("creator" , dyObj.get("creator").toString());
		}
		this.getPageCache().put("model", String.valueOf(customParams.get("model")));
		this.getPageCache().put("tablename", String.valueOf(customParams.get("tablename")));
	}


	/**
	 * 原生按钮事件监听
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IFormView view = this.getView();
		if (evt.getSource() instanceof Button) {
			if ("btn_ok".equals(((Button) evt.getSource()).getKey())) {
				// validate() returns true on failure, so the negation means every check passed.
				if (!validate()) {
					Map<String, Object> returnData = new HashMap<>(16);
					IDataModel model = this.getModel();
					returnData.put("number", model.getValue("number"));
					returnData.put("name", model.getValue("name"));
					returnData.put("applyscope", model.getValue("applyscope"));
					returnData.put("description", model.getValue("description"));
					// The table name comes from the page cache, not from the data model.
					returnData.put("tablename", this.getPageCache().get("tablename"));
					String creator = this.getPageCache().get("creator");
					// The creator is only cached on the "save as" path, so a brand-new scheme
					// returns no "creator" key.
					if(null != creator && !"".equals(creator)) {
						returnData.put("creator", creator);
					}
					view.returnDataToParent(returnData);
					view.close();
				}
			} else {
				view.close();
			}
		}
	}

	/**
	 * 自定义按钮事件监听
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * 数据校验
	 *
	 * @return 是否校验失败
	 */
	private boolean validate() {
		DynamicObject dyObj = this.getModel().getDataEntity();
		String number = dyObj.getString("number");
		String name = dyObj.getString("name");
		StringBuilder msg = new StringBuilder();
		// A value made only of spaces counts as empty. Both messages are appended, so missing
		// number and name are reported together in one notification.
		if (StringUtils.isEmpty(number) || StringUtils.isEmpty(number.trim())) {
			msg.append(ResManager.loadKDString("请填写编码。","EADataPushSchemBasePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())) {
			msg.append(ResManager.loadKDString("请填写名称。","EADataPushSchemBasePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (msg.length() > 0) {
			this.getView().showTipNotification(msg.toString());
			return true;
		}
		// The character rule runs on the untrimmed number, so leading or trailing spaces make it
		// fail even though the blank check passed.
		if (!formatYes(number)) {
			this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。","EADataPushSchemBasePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
			return true;
		}
		// The number is trimmed for the duplicate lookup but the name is compared as entered.
		QFilter filter1 = new QFilter("number", "=", number.trim());
		QFilter filter2 = new QFilter("name", "=", name);
		// Without a cached model id, uniqueness cannot be scoped, so validation stops with the
		// same notification used for an unsaved scheme.
		if (this.getPageCache().get("model") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("该方案还未保存，不能另存为!","EADataPushSchemBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
			return true;
		}
		QFilter filter3 = new QFilter("model", "=", Long.valueOf(this.getPageCache().get("model")));
		// Duplicates are checked only within the same model. Both duplicate messages are collected
		// before anything is shown.
		if (QueryServiceHelper.exists("bcm_ea_datapushschemdata", new QFilter[]{filter1, filter3})) {
			msg.append(ResManager.loadKDString("编码重复。","EADataPushSchemBasePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (QueryServiceHelper.exists("bcm_ea_datapushschemdata", new QFilter[]{filter2, filter3})) {
			msg.append(ResManager.loadKDString("名称重复。","EADataPushSchemBasePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (msg.length() > 0) {
			this.getView().showTipNotification(msg.toString());
			return true;
		}
		return false;
	}



	/**
	 * Returns true when the number passes the character pattern and has no leading dot or double
	 * dot. For example, "PUSH_01" gives true and "PUSH.01" gives false at the pattern check.
	 */
	private boolean formatYes(String number) {
		Matcher matcher = pattern.matcher(number);
		if (!matcher.matches()) {
			return false;
		}
		if (number.contains("..") || number.startsWith(".")) {
			return false;
		}
		return true;
	}
}
