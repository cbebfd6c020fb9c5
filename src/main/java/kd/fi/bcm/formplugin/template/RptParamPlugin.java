/*
 * Form plugin for a report template's parameter dialog. It loads the parent's custom parameters
 * into the model when the form opens and keeps an editable entry list of organizations that are
 * picked in a modal member selector. Confirm packs the model into a map, returns it to the parent
 * and closes. Any other close first runs isExitChange against the original parameters and asks
 * whether to save. The page-cache flag "isFromSave" connects these paths: it is set just before a
 * programmatic close so that beforeClosed lets the close through, and beforeClosed then removes
 * it.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RptParamPlugin extends AbstractBaseFormPlugin {
	
	/**
	 * These keys name both the parent's custom parameters and the model fields, so one string
	 * reads the original value and writes the field.
	 */
	private String ISALLOWADDIC = "isallowaddic";
	private String ISAUTOCALCULATE = "isautocalculate";
	private String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";
	private String ACCOUNTRECLASS = "accountreclass";
    private String ISSAVEBYDIM = "issavebydim";

	private static final String ISCHECKSTATUS = "ischeckstatus";
	private static final String UNCHECKENTITY = "uncheckentity";
	private static final String ENTITY = "entity";
	private static final String RANGE_VALUE = "rangevalue";

	private static final String ISPERMIT = "ispermit";
	private static final String ALTERNATEFLOAT = "alternatefloat";

	/**
	 * 选择组织的实体标识
	 */
	public static final String SELECT_ORG_ENTITY_ID = "dentity";

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// These unboxing casts need the parent to pass all three flags; an absent key fails here,
		// while the flags read through getFormCustomParamBoolean fall back to false.
		boolean isallowaddic = (boolean)getFormCustomParam(ISALLOWADDIC);
		boolean isautocalculate = (boolean)getFormCustomParam(ISAUTOCALCULATE);
        boolean issavebydim  = (boolean)getFormCustomParam(ISSAVEBYDIM);
		String accountreclass = (String) getFormCustomParam(ACCOUNTRECLASS);
		// Check fields are written as 1 or 0 from the boolean parameters.
		getModel().setValue(ISALLOWADDIC, (isallowaddic ? 1 : 0));
		getModel().setValue(ISAUTOCALCULATE, (isautocalculate ? 1 : 0));
		getModel().setValue(ACCOUNTRECLASS, accountreclass);
		getModel().setValue(ISONLYSHOWBEFCURPERIOD, (getFormCustomParamBoolean(ISONLYSHOWBEFCURPERIOD) ? 1 : 0));

		// For a weave report the alternate-float switch is forced off and hidden; isExitChange
		// expects false in that case so the forced value does not count as a change.
		if (getFormCustomParamBoolean("isWeaveReport")) {
			getModel().setValue(ALTERNATEFLOAT, 0);
			getView().setVisible(false, ALTERNATEFLOAT);
		} else {
			getModel().setValue(ALTERNATEFLOAT, getFormCustomParamBoolean(ALTERNATEFLOAT) ? 1 : 0);
		}

		// Without save-by-dimension, IC addition is cleared and both switches are locked, whatever
		// was passed in.
		if (!issavebydim){
			getModel().setValue(ISALLOWADDIC,false);
			getView().setEnable(false, ISALLOWADDIC, ALTERNATEFLOAT);
		}

		boolean ischeckstatus = getFormCustomParamBoolean(ISCHECKSTATUS);
		String uncheckentity = (String)getFormCustomParam(UNCHECKENTITY);

		// The model's CM018 config row decides the permission area: with no row or a false value
		// the whole tab is hidden; otherwise only ispermit is hidden and a read-only hint explains
		// the dependency.
		QFilter qFiltetCM018 = new QFilter("number", "=", "CM018").and("model", "=", Long.valueOf(getModelId()));
		DynamicObject dyCM018 = QueryServiceHelper.queryOne("bcm_configsetting", "config", qFiltetCM018.toArray());
		boolean isCM018 = dyCM018 != null && dyCM018.getBoolean("config");
		if (!isCM018) {
			getView().setVisible(false, "permtab");
		} else {
			// 开启CM018时隐藏ispermit，按CM018控制
			getView().setVisible(false, new String[] { "ispermit" });
			String msg = ResManager.loadKDString("此开关依赖于系统参数“CM018 报表与总账账簿的状态校验”，开启该参数后，才可见当前内容。开启此开关后，对当前报表执行上报等状态操作时，将根据“CM018 报表与总账账簿的状态校验”参数设置，校验星瀚总账的结账状态。", "RptParamPlugin_2", "fi-bcm-formplugin", new Object[0]);
			getModel().setValue("hintap", msg);
			getView().setEnable(false, new String[] { "hintap" });
		}

		// isExitChange compares this field only while the same config is on, so a hidden field
		// cannot report a change.
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isOnlyShowBefCurPeriod")) {
			getView().setVisible(true, ISONLYSHOWBEFCURPERIOD);
		} else {
			getView().setVisible(false, ISONLYSHOWBEFCURPERIOD);
		}

		// 加载组织分录
		loadSelectOrgs(ischeckstatus, uncheckentity);
		 // The model's permission flag is taken from the parameter as is, while isExitChange
		 // compares it through getFormCustomParamBoolean, which turns a missing value into false.
		 Boolean isDefaultHasAuth = (Boolean)getFormCustomParam("isdefaulthasauth");
	     getModel().setValue(ISPERMIT, isDefaultHasAuth);
		 //把模型id放置缓存
		 Long modelid = (Long) getFormCustomParam("KEY_MODEL_ID");
		 // Requires KEY_MODEL_ID to be passed, because toString is called on it directly.
		 getPageCache().put("KEY_MODEL_ID", modelid.toString());
	}

	//行号、实体、编码、范围类型、成员id、pid
	private void loadSingleRow(int row, String... values) {
		if (values == null || values.length != 5) {
			return;
		}
		getModel().setValue(ENTITY, values[0], row);
		getModel().setValue("number", values[1], row);
		getModel().setValue(RANGE_VALUE, values[2], row);
		getModel().setValue("oid", values[3], row);
		getModel().setValue("pid", values[4], row);
	}

	/**
	 * The flag is written every time, but rows load only when checking is on. The legal
	 * organizations come from TemplateUtil using the stored uncheckentity. Rows are created in one
	 * batch and then filled from index 0, so the entry must have no earlier rows.
	 */
	private void loadSelectOrgs(boolean ischeckstatus, String unCheckEntity) {
		getModel().setValue("ischeckstatus", Boolean.valueOf(ischeckstatus));
		if (!ischeckstatus) {
			return;
		}
		List<Map<String, String>> selectOrgs = TemplateUtil.getLegalSelectOrgs(getModelId(), null, unCheckEntity, new HashSet<>(16), new HashSet<>(16));
		if (CollectionUtils.isNotEmpty(selectOrgs)) {
			getModel().batchCreateNewEntryRow(SELECT_ORG_ENTITY_ID, selectOrgs.size());
			for (int i = 0; i < selectOrgs.size(); i++) {
				Map<String, String> map = selectOrgs.get(i);
				loadSingleRow(i, map.get("entity"),map.get("number"),map.get(RANGE_VALUE),map.get("oid"),map.get("pid"));
			}
		}
	}

	/**
	 * Only a Boolean true gives true; null, or a value of another type such as the string "true",
	 * gives false.
	 */
	private boolean getFormCustomParamBoolean(String key) {
		boolean flag = false;
		Object param = getFormCustomParam(key);
		if (param != null) {
			return param instanceof Boolean ? ((Boolean)param).booleanValue() : flag;
		}
		return flag;
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These three button keys are routed by click.
		addClickListeners("confirm","addrow","deleterow");
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
			case ("confirm"):
				confirm();
				break;
			case ("addrow"):
				showSelectOrgView();
				break;
			case ("deleterow"):
				deleteOrgMember();
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The current rows are read before the returned data is merged, so the duplicate check
		// sees only rows that existed before this selection.
		DynamicObjectCollection olddoc = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
		switch(actionId){
			case "selectmember":
				if (e.getReturnData() != null){
					DynamicObjectCollection newdoc = (DynamicObjectCollection)e.getReturnData();
					selectOrgMember(olddoc, newdoc);
				}
				break;
		}
	}

	/**
	 * A returned member is a duplicate when its column 4 equals a row's oid and its column 5
	 * equals that row's rangevalue. New rows map columns 3, 2, 5, 4 and 6 to entity, number,
	 * rangevalue, oid and pid. The grid's selection is read before any rows are added. The new
	 * indexes and the old selection are then selected together. Example: three rows with row 1
	 * selected and two new members gives rows 3 and 4, so {1, 3, 4} is selected.
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		IDataModel model = getModel();
		boolean isexist = false;
        Set<Integer> list= new HashSet<>(16);
		EntryGrid eg = (EntryGrid)getControl(SELECT_ORG_ENTITY_ID);
		int[] rows = eg.getSelectRows();
		//校验是否重复
		for (DynamicObject newone : newdoc) {
			isexist = false;
			for (DynamicObject oldone : olddoc) {
				//该成员id是否已存在
				if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get(RANGE_VALUE))){
					isexist = true;
					break;
				}
			}
			//若存在就不再执行
			if (!isexist){
				int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
				loadSingleRow(index, newone.getString(3),newone.getString(2),newone.getString(5),newone.getString(4),newone.getString(6));
                list.add(index);
			}
		}
        for (int t: rows) {
            list.add(t);
        }
        // If nothing was added and nothing was selected, the selection is left alone, which also
        // keeps rows[0] below from being read on an empty array.
        if(list.isEmpty()) {
            return;
        }
        rows = new int[list.size()];
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The focus row is whichever index the set yields first.
        eg.selectRows(rows, rows[0]);
	}

	//选择成员界面
	private void showSelectOrgView() {
		// Opens the modal selector on dimension "1"; its return data arrives in closedCallBack
		// under action "selectmember".
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension","1");
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织",
				"RptParamPlugin_0", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this,"selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	//删除成员
	private void deleteOrgMember() {
		EntryGrid eg = (EntryGrid)getControl(SELECT_ORG_ENTITY_ID);
		// The selection comes from the grid's entry state; with no selected row a tip is shown and
		// nothing is deleted.
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1){
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
					"RptParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		getModel().deleteEntryRows(SELECT_ORG_ENTITY_ID,row);
	}

	//确定按钮
	private void confirm() {
		// The casts need every field to hold a non-null value, which afterCreateNewData sets for
		// all of these except ispermit.
		boolean isallowaddic = (boolean)getModel().getValue(ISALLOWADDIC);
		boolean isautocalculate = (boolean)getModel().getValue(ISAUTOCALCULATE);
		boolean isonlyshowbefcurperiod = (boolean)getModel().getValue(ISONLYSHOWBEFCURPERIOD);
		String accountreclass = (String)getModel().getValue(ACCOUNTRECLASS);
		boolean ischeckstatus = (boolean)getModel().getValue("ischeckstatus");
		 boolean isdefaulthasauth = (boolean)getModel().getValue(ISPERMIT);
		boolean isAlternatefloat = (boolean)getModel().getValue(ALTERNATEFLOAT);

		Map<String, Object> value = new HashMap<>();
		value.put(ISALLOWADDIC, Boolean.valueOf(isallowaddic));
		value.put(ISAUTOCALCULATE, Boolean.valueOf(isautocalculate));
		value.put(ISONLYSHOWBEFCURPERIOD, Boolean.valueOf(isonlyshowbefcurperiod));
		value.put(ACCOUNTRECLASS, accountreclass);
		value.put("ischeckstatus", ischeckstatus);
		value.put("isdefaulthasauth", isdefaulthasauth);
		value.put("alternatefloat", isAlternatefloat);

		// uncheckentity is an empty string when checking is off or no rows remain. Otherwise it is
		// a JSON array of maps with number, entity, rangevalue, oid and pid, the format
		// isExitChange parses back.
		if (ischeckstatus){
			String unCheckEntity = StringUtils.EMPTY;
			List<Map<String, String>> orgList = getOrgSelectedAndResultList(SELECT_ORG_ENTITY_ID);
			if (!orgList.isEmpty() ) {
				unCheckEntity = JSON.toJSONString(orgList);
			}
			value.put("uncheckentity", unCheckEntity);
		}else {
			value.put("uncheckentity", StringUtils.EMPTY);
		}

		// The modified marker is added only when something differs from the original parameters;
		// otherwise the key is absent.
		if (isExitChange()) {
			// 模板参数变化
			value.put("templateisModified", true);
		}

		// Set before close so that beforeClosed does not ask again.
		getPageCache().put("isFromSave", "true");
		getView().returnDataToParent(value);
		getView().close();
	}

	/**
	 * Builds one string map per entry row, in row order, for both confirm and isExitChange.
	 */
	private List<Map<String,String>> getOrgSelectedAndResultList(String entityid) {
		EntryGrid eg = (EntryGrid)getControl(entityid);

        DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity(entityid);
        List<Map<String, String>> list = new ArrayList<>();
        entryEntityCollection.forEach(dd -> {
            HashMap<String, String> orgMap = new HashMap<>();
            orgMap.put("number",dd.getString("number"));
            orgMap.put(ENTITY,dd.getString(ENTITY));
            orgMap.put(RANGE_VALUE,dd.getString(RANGE_VALUE));
            orgMap.put("oid",dd.getString("oid"));
            orgMap.put("pid",dd.getString("pid"));
            //非空行才存储
            if (dd != null) {
                list.add(orgMap);
            }
        });
		return list;
	}

	/**
	 * Yes saves through confirm, which returns data and closes. No sets the flag and closes
	 * without returning anything to the parent.
	 */
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		if ("close_save_comfirm".equals(key)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				confirm();
			} else {
				getPageCache().put("isFromSave", "true");
				getView().close();
			}
		}
	}

	public void beforeClosed(BeforeClosedEvent e) {
		// 接收前端页面的关闭请求, 询问用户是否保存数据
		if (getPageCache().get("isFromSave") == null && isExitChange()) {
			getView().showConfirm(ResManager.loadKDString("界面数据发生了变化，是否进行保存？", "TemplateEditPlugin_9", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
			e.setCancel(true);
		} else {
			getPageCache().remove("isFromSave");
		}
	}

	/**
	 * Compares each editable field with the parameter it came from and returns true at the first
	 * difference. accountreclass uses StringUtils.equals, so two nulls count as equal.
	 */
	private boolean isExitChange() {
		boolean isallowaddic = (boolean)getValueOnModel(ISALLOWADDIC);
		boolean isautocalculate = (boolean)getValueOnModel(ISAUTOCALCULATE);
		boolean ischeckstatus = (boolean)getValueOnModel("ischeckstatus");

		if (isallowaddic != getFormCustomParam(ISALLOWADDIC, Boolean.valueOf(false)).booleanValue()) {
			return true;
		}
		if (isautocalculate != getFormCustomParam(ISAUTOCALCULATE, Boolean.valueOf(false)).booleanValue()) {
			return true;
		}
		boolean isAlternatefloat = (boolean)getValueOnModel(ALTERNATEFLOAT);
		if (isAlternatefloat != (!getFormCustomParamBoolean("isWeaveReport") && getFormCustomParamBoolean(ALTERNATEFLOAT))) {
			return true;
		}
		boolean isdefaulthasauth = (boolean)getValueOnModel(ISPERMIT);
		if (isdefaulthasauth != getFormCustomParamBoolean("isdefaulthasauth")) {
			return true;
		}

		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isOnlyShowBefCurPeriod")) {
			boolean isonlyshowbefcurperiod = (boolean)getValueOnModel(ISONLYSHOWBEFCURPERIOD);
			if (isonlyshowbefcurperiod != getFormCustomParam(ISONLYSHOWBEFCURPERIOD, Boolean.valueOf(false)).booleanValue()) {
				return true;
			}
		}

		if (!(StringUtils.equals((CharSequence) getValueOnModel(ACCOUNTRECLASS),(CharSequence) getFormCustomParam(ACCOUNTRECLASS)))){
			return true;
		}

		if (ischeckstatus != getFormCustomParam(ISCHECKSTATUS, Boolean.valueOf(false)).booleanValue()) {
			return true;
		}

		// When checking is on, an empty list and an empty stored string match, and an empty side
		// against a non-empty side is a change. Otherwise the stored JSON is parsed and compared
		// with List.equals, which depends on order: the same organizations in a different order
		// count as a change.
		if (ischeckstatus){
			String oldTemUnCheckEntity = (String)getFormCustomParam(UNCHECKENTITY);
			List<Map<String, String>>newMapList = getOrgSelectedAndResultList(SELECT_ORG_ENTITY_ID);

			if (newMapList.isEmpty()){
				if (StringUtils.isNotEmpty(oldTemUnCheckEntity)){
					return true;
				}
			}else{
				if (StringUtils.isEmpty(oldTemUnCheckEntity)){
					if (!newMapList.isEmpty()){
						return true;
					}
				}else{
					List<Map<String, String>>oldMapList =  (List<Map<String, String>>)JSON.parse(oldTemUnCheckEntity);;
					if (newMapList.size() != oldMapList.size() || (!newMapList.equals(oldMapList))){
						return true;
					}
				}
			}
		}
		return false;
	}

}
