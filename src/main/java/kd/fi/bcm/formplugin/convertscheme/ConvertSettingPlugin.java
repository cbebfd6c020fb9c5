/*
 * Edits the currency-conversion settings of one consolidation model on a form with three tabs: a
 * single standard record (bcm_basecvtformula), a grid of special-rate rows (bcm_specialrate) and a
 * grid of special conversion-formula rows (bcm_userdefcvtformula). loadData reads the current tab
 * into the form. actionSave writes it back inside one transaction by deleting the model's stored
 * rows and saving new ones built from the form. Multi-member fields keep display text in one field
 * and a JSON member list in a companion "_hidden" field; modal selection dialogs fill both and
 * report back through closedCallBack. A mutex keyed on model number plus tab is remembered in the
 * page cache and decides whether the toolbar is enabled and whether unsaved edits trigger a save
 * prompt, which confirmCallBack answers.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.DataMutextHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class  ConvertSettingPlugin extends AbstractBaseFormPlugin {

	/**
	 * Property keys that propertyChanged switches on; IS_AUTO_CONVERT and AUTO_PATH are written
	 * together so the path text always reflects the checkbox state.
	 */
	public static final String IS_AUTO_CONVERT = "isautoconvert";
	public static final String AUTO_PATH = "auto_path";
	public static final String MODEL = "model";
	public static final String CONVERT_FORMULA = "convertformula";
	/**
	 * Operation keys for inserting a row into the rate grid (insertentry) and into the formula
	 * grid (insertentry1); afterDoOperation gives the inserted row a default rate scheme or an
	 * execution order respectively.
	 */
	public static final String INSERT_ENTRY = "insertentry";
	public static final String INSERT_ENTRY1 = "insertentry1";
	/**
	 * Copy-row operation keys for the rate and formula grids; afterDoOperation writes a fresh
	 * global id into the copied row so it does not share the source row's id field.
	 */
	public static final String COPYROW0 = "copyentryrow0";
	public static final String COPYROW1 = "copyentryrow1";
	/**
	 * Formula-grid field set to 1 in closedCallBack whenever a formula is returned from the
	 * formula editor.
	 */
	public static final String IS_TEMPLET_UPDATE = "istempletupdate";

	/**
	 * Toolbar items that beforeItemClick intercepts, while the lock is held and the form is dirty,
	 * to ask whether to save first; bar_save is not in the set, so saving never prompts.
	 */
	private static Set<String> itemKeys = Sets.newHashSet("bar_exit", "refresh", "bar_enable", "bar_disable",
			"bar_settype", "bar_specialrate", "bar_specialformula");
	/**
	 * Properties loaded for each special-formula record; the "entryentity." and "effective."
	 * entries pull the member sub-rows and the validity-period sub-rows in the same load, and the
	 * list is joined with commas before the query.
	 */
	public static final List<String> USERDEFCVTFORMULA_COLUM = Collections
			.unmodifiableList(Arrays.asList("id", "executionorder", "description", "scenario", "template",
					"cvtformulaechoed", "status", "entryentity", "entryentity.membbound", "entryentity.membernum",
					"entryentity.propertyvalue", "entryentity.dimensionnum", "effective", "effective.effectiveyear",
					"effective.effectiveperiod", "effective.applytype", "effective.yearscope"));
	/**
	 * Properties loaded for each special-rate record, again including member sub-rows
	 * (entryentity) and validity-period sub-rows (effective) so loadSpecialRate needs no second
	 * query.
	 */
	public static final List<String> SPECIALRATE_COLUM = Collections
			.unmodifiableList(Arrays.asList("id", "executionorder", "description", "scenario", "exchangerate",
					"isautoconvert", "status", "entryentity", "entryentity.membbound", "entryentity.memberid",
					"entryentity.dimension", "entryentity.propertyid", "effective", "effective.effectiveyear",
					"effective.effectiveperiod", "effective.applytype", "effective.yearscope"));

	/**
	 * Seven formula-grid columns for user-defined dimensions, filled by position:
	 * refreshUserDefineDim binds the i-th user-defined dimension of the model to dimcol[i] and
	 * stores its "membermodel_number_dseq" key in the page cache under the column key.
	 */
	private static final String[] dimcol = new String[] { "listcolumnap1", "listcolumnap2", "listcolumnap3",
			"listcolumnap4", "listcolumnap5", "listcolumnap6", "listcolumnap7" };

	/**
	 * Multi-member fields whose clicks open openDimF7; the number after the last '_' is the
	 * dimension sequence, e.g. "entitymember_10" gives 10, "entitymember_1_1" gives 1 and
	 * "entity_company_12" gives 12. Only "entitymember_1_1" belongs to the rate grid, which code
	 * recognises by the "1_1" in its key.
	 */
	private static final String[] MULTIPLE_MEMBER_AP = new String[] { "entitymember_10", "entitymember_1",
			"entitymember_2", "entitymember_9", "entitymember_1_1", "entity_company_12" };
	/**
	 * Formula-grid multi-member fields (the previous list without the rate-grid field) that
	 * collectDimData turns into stored sub-rows.
	 */
	private static final String[] FORMULA_MULTIPLE_MEMBER_AP = new String[] { "entitymember_10", "entitymember_1",
			"entitymember_2", "entitymember_9", "entity_company_12" };
	/**
	 * Formula-grid columns for the dimensions with sequence 11, 13 and 17; refreshUserDefineDim
	 * and setOpenByManual decide per model whether each is shown.
	 */
	private static final String[] FORMULA_MULTIPLE_MEMBER_AP_IF = new String[] { "entitymember_11", "entitymember_13",
			"entitymember_17" };

	/**
	 * Maps each multi-member field key to its dimension number. collectDimData uses it forward to
	 * stamp dimensionnum on saved sub-rows, and loadSpecialeffective uses it backward to find the
	 * field for a stored dimensionnum, so each number should appear under one key only.
	 */
	private static final HashMap<String, String> MULTIPLE_MEMBER_NUMBER_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 7944831356162140298L;
		{
			put("entitymember_1", DimEntityNumEnum.ENTITY.getNumber());
			put("entitymember_2", DimEntityNumEnum.ACCOUNT.getNumber());
			put("entitymember_10", DimEntityNumEnum.CHANGETYPE.getNumber());
			put("entitymember_9", DimEntityNumEnum.AUDITTRIAL.getNumber());
			put("entity_company_12", DimEntityNumEnum.INTERCOMPANY.getNumber());
			put("entitymember_11", DimEntityNumEnum.MYCOMPANY.getNumber());
			put("entitymember_13", DimEntityNumEnum.MULTIGAAP.getNumber());
			put("entitymember_17", DimEntityNumEnum.DATASORT.getNumber());
		}
	};

	public static final String BAR_SAVE = "bar_save";
	public static final String BAR_ENABLE = "bar_enable";
	public static final String BAR_DISABLE = "bar_disable";
	public static final String BAR_REFRESH = "refresh";
	public static final String BAR_ADD_ENTRY_PLAN = "newentry";
	public static final String BAR_ADD_ENTRY = "newentry2";
	/**
	 * Keys of the two DeleteEntry operations for the rate and formula grids; beforeDoOperation
	 * cancels them and asks for confirmation, and confirmCallBack performs the row deletion using
	 * the same key as callback id.
	 */
	public static final String BAR_DEL_ENTRY = "deleteentry";
	public static final String BAR_DEL_ENTRY2 = "deleteentry2";

	/**
	 * Operation name passed with the data key and form id on every mutex request, lookup and
	 * release; the three calls must use the same value to refer to the same lock.
	 */
	private static final String opKey = "updateConvertSetting";
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	/**
	 * Controls enabled when the lock is obtained and disabled together when it is not, so a second
	 * user sees the tab read-only.
	 */
	private static final String[] LOCKED_KEY = { BAR_SAVE, BAR_ENABLE, BAR_DISABLE, "advconbaritemap", "btn_add",
			"advconbaritemap2", "advconbaritemap3", "btn_by11", "btn_add1", "btn_del1", "btn_import11",
			"advconbaritemap21", "btn_insert", "btn_copy1", "btn_copy", "btn_up", "btn_up1", "btn_down1", "btn_down" };

	/**
	 * Reacts to single field edits. Only the first change set entry is read, so the handlers
	 * assume one field on one row changed. After the switch, every multi-member field whose text
	 * was cleared also has its hidden JSON cleared.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		String entryId = "";
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case IS_AUTO_CONVERT: // 是否自动折算
			Boolean value = (Boolean) newValue;
			// When auto-conversion is switched off, the path field shows the "not set" text;
			// otherwise it shows the default EC to PC path.
			if (!value) {
				getModel().setValue(AUTO_PATH, ResManager.loadKDString("未设置自动折算", "ConvertSettingPlugin_7",
						"fi-bcm-formplugin", new Object[0]));
				break;
			}
			getModel().setValue(AUTO_PATH, ResManager.loadKDString("默认币EC->母币PC", "ConvertSettingPlugin_8",
					"fi-bcm-formplugin", new Object[0]));
			break;
		case MODEL: // 模型
			if (newValue == null) {
				// The model is mandatory: clearing it puts the previous value back instead of
				// reloading.
				getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());// 主编制模型不允许为空
				return;
			}
			// Both cached values belong to the previous model, so they are dropped before
			// initData("") reloads the current tab and moves the lock to the new model's data key.
			this.getPageCache().remove("userDefineDim");
			this.getPageCache().remove("default_exchangerate");
			initData("");
			break;
		// Falls through into the next case with entryId already pointing at the rate grid; the
		// formula case fills in its own grid only when entryId is still blank.
		case "planexpireddate":
			entryId = OperationEnum.SPECIAL_RATE.getEntryentity();
		case "formulaexpireddate":
			// Clearing the validity text also clears the JSON in "<key>_hidden" on the current
			// row, otherwise saving would still write the old periods.
			if (null == newValue || "".equals(newValue.toString())) {
				if (StringUtils.isBlank(entryId)) {
					entryId = OperationEnum.SPECIAL_FORMULA.getEntryentity();
				}
				int index = getModel().getEntryCurrentRowIndex(entryId);
				getModel().setValue(key + "_hidden", "", index);
			}
			break;
		case "radio_convertaudittrial":
			// Mode "1" means conversion uses a chosen audit-trail member, so the member field is
			// editable; any other mode disables and clears it so no stale member is saved.
			if (newValue.toString().equals("1")) {
				this.getView().setEnable(true, "convertaudittrial");
			} else {
				this.getView().setEnable(false, "convertaudittrial");
				this.getModel().setValue("convertaudittrial", null);
			}
			// Deliberately falls through to the next cases so the changed field's view is
			// refreshed as for the two audit-trail member fields.
			setAuditTrailColVisible();
		case "convertaudittrial":
		case "cvtdiffaudittrial":
			getView().updateView(key);
			break;
		}
		// Every multi-member field, user-defined dimension column and the formula field are
		// treated alike here: emptying the display text empties the hidden JSON on the current row
		// of the field's own grid.
		List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<>(Arrays.asList(MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		entryIds.add("convertformula");
		if (entryIds.contains(key) && (null == newValue || "".equals(newValue))) {
			// 多成员字段
			String entryKey = e.getProperty().getParent().getName();
			int pIndex = getModel().getEntryCurrentRowIndex(entryKey);
			getModel().setValue(key + "_hidden", "", pIndex);
			// For user-defined columns the page cache maps the column key to its dimension key,
			// and that dimension key's cached selection is removed so the next dialog opens
			// without it.
			String ctrlKey = getPageCache().get(key);
			if (StringUtils.isNotBlank(ctrlKey)) {
				getPageCache().remove(ctrlKey);
			}
		}
	}

	/**
	 * Loads the given tab, or the tab currently shown when activeTab is empty, then releases the
	 * old lock and requests the lock for that tab; passing the tab explicitly keeps loading and
	 * locking on the same tab.
	 */
	private void initData(String activeTab) {
		String curTab = ((Tab) this.getControl("tabap")).getCurrentTab();
		if (!StringUtils.isEmpty(activeTab)) {
			curTab = activeTab;
		}
		OperationEnum curEnum = OperationEnum.getEnumByTab(curTab);
		loadData(curEnum);
		releaseAndrequireLock(activeTab);
	}

	/**
	 * Any toolbar click is cancelled, with a tip from noModelId, while no model is chosen. With
	 * the lock held and unsaved edits, a click on one of itemKeys is cancelled and replaced by a
	 * yes/no prompt whose callback id is the item key, so confirmCallBack can finish the action.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if (noModelId()) {
			evt.setCancel(true);
			return;
		}
		if (!StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
			if (itemKeys.contains(evt.getItemKey()) && this.getModel().getDataChanged()) {
				this.getView().showConfirm(
						ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(evt.getItemKey(), this));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BAR_REFRESH: // 刷新
			refresh();
			break;
		case "bar_exit": // 退出
			getView().close();
			break;
		case BAR_SAVE: // 保存
			// Permission is checked before saving; after a successful save the tab is reloaded,
			// which picks up the ids generated by the save and clears the dirty flag.
			checkPerm(BAR_SAVE);
			boolean flag = actionSave();
			if (flag) {
				String curTab = ((Tab) this.getControl("tabap")).getCurrentTab();
				OperationEnum curEnum = OperationEnum.getEnumByTab(curTab);
				loadData(curEnum);
			}
			break;
		case BAR_ENABLE: // 启用
			// "1" enables and "0" disables the selected saved rows of the current grid.
			setStatus("1");
			break;
		case BAR_DISABLE: // 禁用
			setStatus("0");
			break;
		case "bar_settype":
			// Same unsaved-edit guard as in beforeItemClick; the tab switch itself is then
			// performed from confirmCallBack.
			if (!StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
				if (this.getModel().getDataChanged()) {
					this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29",
							"fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey, this));
					return;
				}
			}
			((Tab) this.getControl("tabap")).activeTab(OperationEnum.BASE_SETTING.getPanel());
			initData(OperationEnum.BASE_SETTING.getPanel());
			break;
		case "bar_specialrate":
			if (!StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
				if (this.getModel().getDataChanged()) {
					this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29",
							"fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey, this));
					return;
				}
			}
			((Tab) this.getControl("tabap")).activeTab(OperationEnum.SPECIAL_RATE.getPanel());
			initData(OperationEnum.SPECIAL_RATE.getPanel());
			break;
		case "bar_specialformula":
			// Like the other tab switches, this stops after the prompt; the switch is carried out
			// from confirmCallBack.
			if (!StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
				if (this.getModel().getDataChanged()) {
					this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29",
							"fi-bcm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(itemKey, this));
					return;
				}
			}
			((Tab) this.getControl("tabap")).activeTab(OperationEnum.SPECIAL_FORMULA.getPanel());
			initData(OperationEnum.SPECIAL_FORMULA.getPanel());
			break;
		}
	}

	/**
	 * Adds per-field filters to basedata pickers. Every picker except the model picker is
	 * cancelled while no model is chosen.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if (!Objects.equals(getModelSign(), key) && noModelId()) {
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
		Long modelId = model == null ? 0L : model.getLong("id");
		// Users with root permission on the model see every rate scheme; for other users the
		// schemes classed as no-permission are excluded from the picker.
		boolean adminUserBol = model != null && MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				modelId+"");
		// Both the base-tab scheme field and the rate-grid plan column pick leaf members of the
		// current model flagged as exchange-rate schemes.
		if ("exchagerate".equals(key) || "plan".equals(key)) {
			QFilter qFilter = new QFilter("model", "=", modelId).and("isleaf", "=", Boolean.valueOf(true))
					.and("isexchangerate", "=", Boolean.valueOf(true));
			if(!adminUserBol) {
				qFilter.and("id", "not in", getAllRateSchema(modelId));
			}
			beforeF7SelectEvent.addCustomQFilter(qFilter);
			beforeF7SelectEvent.getFormShowParameter()
					.setCaption(ResManager.loadKDString("汇率方案", "ConvertSettingPlugin_6", "fi-bcm-formplugin"));
			beforeF7SelectEvent.getFormShowParameter()
					.addCustPlugin("kd.fi.bcm.formplugin.convertscheme.FiledCustomVisiblePlugin");
		} else if (Objects.equals(getModelSign(), key)) {
			// For the model picker, the control's own filters and the model filter from ModelUtil
			// are combined into the list's filter parameter.
			if (StringUtils.isNotEmpty(this.getModelSign()) && this.getControl(this.getModelSign()) != null) {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
				if (qFilterList == null) {
					qFilterList = new ArrayList<QFilter>();
				}
				qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			}
		} else if (Objects.equals("convertaudittrial", key) || Objects.equals("cvtdiffaudittrial", key)) {
			// Audit-trail member pickers are limited to leaf members of the current model.
			beforeF7SelectEvent.addCustomQFilter(
					new QFilter("model", "=", modelId).and("isleaf", "=", Boolean.valueOf(true)));
		} else if ("template".equals(key)) {
			beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", modelId));
		}
	}

	/**
	 * Returns the ids the permission map for the entity member tree classes as no-permission for
	 * the current user in this model, or an empty set when there are none; beforeF7Select uses it
	 * as a "not in" filter.
	 */
	private Set getAllRateSchema(Long modelId) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.and(new QFilter("isexchangerate", "=", Boolean.valueOf(true)));
		ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
				.getPermissionMapBatch("bcm_entitymembertree", modelId+"", RequestContext.get().getUserId());
		Set<Long> noPermIds = new HashSet<>(16);
		noPermIds.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
		if (!CollectionUtils.isEmpty(noPermIds)) {
			return noPermIds;
		}
		return Collections.emptySet();
	}

	/**
	 * Returns true and shows a tip when the model field is empty; callers only need to stop.
	 */
	private boolean noModelId() {
		if (this.getModel().getValue(MODEL) == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 保存
	 */
	private boolean actionSave() {
		Long modelId = getModelId();
		if (noModelId()) {
			return false;
		}
		String curTab = ((Tab) this.getControl("tabap")).getCurrentTab();
		if ("tabpageap".equals(curTab)) {
			// The base tab needs a rate scheme and a difference audit-trail member, plus a
			// conversion audit-trail member when mode "1" is chosen.
			if (this.getModel().getValue("exchagerate") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ConvertSettingPlugin_10",
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if (this.getModel().getValue("radio_convertaudittrial").toString().equals("1")
					&& this.getModel().getValue("convertaudittrial") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择按指定审计线索执行折算的成员。", "ConvertSettingPlugin_11",
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if (this.getModel().getValue("cvtdiffaudittrial") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择折算差成员。", "ConvertSettingPlugin_12",
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		OperationEnum curEnum = OperationEnum.getEnumByTab(curTab);
		if (curEnum == null) {
			return false;
		}
		Boolean saveFlag = Boolean.FALSE;
		// The model number is read before the transaction because it is needed to clear that
		// model's rate cache after a successful save of the rate tab.
		String modelNum = MemberReader.findModelNumberById(modelId);
		// The save methods delete before they insert, so running them inside one transaction lets
		// the rollback below restore the deleted rows when anything fails.
		try (TXHandle tx = TX.required()) {
			try {
				switch (curEnum) {
				case BASE_SETTING:
					saveFlag = saveStandard();
					if (saveFlag) {
						writeOperationLog(OpItemEnum.SAVE.getName(), curEnum.getDesc() + ResultStatusEnum.SUCCESS.getName());
						getView().showSuccessNotification(
								OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
					}
					break;
				case SPECIAL_RATE:
					saveFlag = saveSpecialRate();
					if (saveFlag) {
						writeOperationLog(OpItemEnum.SAVE.getName(), curEnum.getDesc() + ResultStatusEnum.SUCCESS.getName());
						getView().showSuccessNotification(
								OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
						ExchangeQueryHelper.clearRateCache(modelNum);
					}
					break;
				case SPECIAL_FORMULA:
					saveFlag = saveSpecialConvertFormula();
					if (saveFlag) {
						writeOperationLog(OpItemEnum.SAVE.getName(), curEnum.getDesc() + ResultStatusEnum.SUCCESS.getName());
						getView().showSuccessNotification(
								OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
					}
					break;
				default:
					break;
				}
			} catch (Throwable t) {
				writeOperationLog(OpItemEnum.SAVE.getName(), curEnum.getDesc() + ResultStatusEnum.FAIL.getName());
				log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
				tx.markRollback();
				throw t;
			}
		}
		// Returns the result of the save method, so callers reload or navigate only after a
		// successful save.
		return saveFlag;
	}

	/**
	 * Reloads the current tab from the database, discarding unsaved edits, and requests the lock
	 * again.
	 */
	private void refresh() {
		initData("");
	}

	/**
	 * 批量启用或禁用
	 *
	 * @param status
	 */
	private void setStatus(String status) {
		Tab tab = this.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		String entry, entryId, tableName, op;
		// 特殊汇率
		if (currentTab.equals(OperationEnum.SPECIAL_RATE.getPanel())) {
			// 实体
			entry = OperationEnum.SPECIAL_RATE.getEntryentity();
			// 主键字段
			entryId = OperationEnum.SPECIAL_RATE.getEntityId();
			// 表名
			tableName = OperationEnum.SPECIAL_RATE.getTableName();
			// 操作对象
			op = OpItemEnum.SPECIALRATE.getName();
		} else if (currentTab.equals(OperationEnum.SPECIAL_FORMULA.getPanel())) {
			entry = OperationEnum.SPECIAL_FORMULA.getEntryentity();
			// 主键字段
			entryId = OperationEnum.SPECIAL_FORMULA.getEntityId();
			// 表名
			tableName = OperationEnum.SPECIAL_FORMULA.getTableName();
			// 操作对象
			op = OpItemEnum.SPECIALFORMULA.getName();
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请切换折算设置再试", "ConvertSettingPlugin_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		EntryGrid entryGrid = (EntryGrid) getView().getControl(entry);
		// Selected grid rows; with none selected the method stops with a tip.
		int[] rowIndexes = entryGrid.getSelectRows();

		if (rowIndexes.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "ConvertSettingPlugin_31", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<String> ids = new ArrayList<>();
		// Rows without a stored id have never been saved and are skipped; if no selected row has
		// an id, nothing is updated.
		for (int index : rowIndexes) {
			Object id = getModel().getValue(entryId, index);
			if (null != id && StringUtils.isNotBlank(id.toString())) {
				ids.add(id.toString());
			}
		}
		if (!ids.isEmpty()) {
			// Writes the status straight into the tab's table for the collected ids, bypassing the
			// form model, which is why the grid is reloaded afterwards.
			DB.execute(new DBRoute("bcm"), "update " + tableName + " set fstatus='" + status + "' where fid in ("
					+ String.join(",", ids) + ")");
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先保存或选择已经保存的数据执行此操作。",
					"ConvertSettingPlugin_35", "fi-bcm-formplugin"));
			return;
		}
		String opName = status.equals("1") ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
		getView().showSuccessNotification(opName + ResultStatusEnum.SUCCESS.getName());
		// 记录日志
		if (StringUtils.isNotEmpty(op)) {
			// The log lists every selected row as a 1-based row number, e.g. selected rows 0 and 2
			// give "1,3", followed by the operation and result.
			String opDetail = String.format("%s-%s", op, opName);
			StringBuilder logs = new StringBuilder();
			logs.append(OpItemEnum.ORDERNUMBER.getName());
			for (int i = 0; i < rowIndexes.length; i++) {
				logs.append((rowIndexes[i] + 1));
				if (i != rowIndexes.length - 1) {
					logs.append(",");
				}
			}
			logs.append(" ");
			logs.append(op);
			logs.append(opName);
			logs.append(ResultStatusEnum.SUCCESS.getName());
			writeLog(opDetail, logs.toString());
		}
		String curTab = ((Tab) this.getControl("tabap")).getCurrentTab();
		OperationEnum curEnum = OperationEnum.getEnumByTab(curTab);
		// The reload shows the new status values and clears the dirty flag.
		loadData(curEnum);
		if (OperationEnum.SPECIAL_RATE.getPanel().equals(currentTab)) {
			// Rate rows were changed, so the model's cached rates are cleared.
			Long modelId = getModelId();
			String modelNum = MemberReader.findModelNumberById(modelId);
			ExchangeQueryHelper.clearRateCache(modelNum);
		}
	}

	/**
	 * Every form operation is cancelled while no model is chosen, and all of them pass the save
	 * permission check. Row deletions are cancelled here and re-run from confirmCallBack only
	 * after the user confirms.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (this.getModel().getValue(MODEL) == null) {
			e.setCancel(true);
			return;
		}
		checkPerm(BAR_SAVE);
		if (e.getSource() instanceof DeleteEntry) {
			DeleteEntry delete = (DeleteEntry) e.getSource();
			String operateKey = delete.getOperateKey();
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
			this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的记录吗？", "ConvertSettingPlugin_14",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		}
	}

	/**
	 * Post-processing of grid operations: new or inserted rate rows get the default scheme, and
	 * new or inserted formula rows get an execution order.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		switch (key) {
		case BAR_ADD_ENTRY_PLAN:
		case INSERT_ENTRY:
			int pIndex = getModel().getEntryCurrentRowIndex(OperationEnum.SPECIAL_RATE.getEntryentity());
			setDefaultPlan(pIndex);
			break;
		case BAR_ADD_ENTRY: // 新增
			resetOrder("add");
			break;
		case INSERT_ENTRY1:
			resetOrder("insert");
			break;
		case COPYROW0:
			// A copied row is taken to be the last row of the grid, and it gets a new id so it no
			// longer carries the source row's id.
			getModel().setValue(OperationEnum.SPECIAL_RATE.getEntityId(), GlobalIdUtil.genGlobalLongId(),
					getModel().getEntryRowCount(OperationEnum.SPECIAL_RATE.getEntryentity()) - 1);
			break;
		case COPYROW1:
			getModel().setValue(OperationEnum.SPECIAL_FORMULA.getEntityId(), GlobalIdUtil.genGlobalLongId(),
					getModel().getEntryRowCount(OperationEnum.SPECIAL_FORMULA.getEntryentity()) - 1);
			break;
		}
	}

	/**
	 * Gives a new formula row an execution order; nothing is done while the grid has one row or
	 * none. "add" uses the largest order plus one, e.g. existing orders 1, 2 and 5 give 6.
	 * "insert" copies the order of the row just below the inserted one, the row it was inserted
	 * before, so both rows share that order.
	 */
	private void resetOrder(String action) {
		String entityName = OperationEnum.SPECIAL_FORMULA.getEntryentity();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
		if (entryEntity.size() > 1) {
			if (Objects.equals("add", action)) {
				int max = 0;
				for (DynamicObject entry : entryEntity) {
					int order = entry.getInt("executionorder1");
					if (order > max) {
						max = order;
					}
				}
				int fIndex = getModel().getEntryCurrentRowIndex(entityName);
				getModel().setValue("executionorder1", max + 1, fIndex);
			} else if (Objects.equals("insert", action)) {
				int fIndex = getModel().getEntryCurrentRowIndex(entityName);
				DynamicObject insertedRow = getModel().getEntryRowEntity(entityName, fIndex + 1);
				getModel().setValue("executionorder1", insertedRow.getLong("executionorder1"), fIndex);
			}
		}
	}

	/**
	 * Puts the model's "RatePreset" scheme into the plan column of the given row; when the model
	 * has no such member, the cell stays empty and nothing is cached.
	 */
	private void setDefaultPlan(int index) {
		// 缓存默认方案,否则在同一页面,多插入会找不到默认方案
		String exchangerate = getPageCache().get("default_exchangerate");
		if (StringUtils.isBlank(exchangerate)) {
			IDNumberTreeNode ratePresetNode = MemberReader.findEntityMemberByNum(
					MemberReader.findModelNumberById(getModelId()), "RatePreset");
			if (ratePresetNode != IDNumberTreeNode.NotFoundTreeNode) {
				getModel().setValue("plan", ratePresetNode.getId(), index);
				this.getPageCache().put("default_exchangerate", ratePresetNode.getId().toString());
			}
		} else {
			// The cached id string is written as the plan value.
			getModel().setValue("plan", exchangerate, index);
		}
	}

	/**
	 * Opens the dialog that belongs to the clicked field. The expiry-date cases fall through in
	 * the same way as in propertyChanged. Clicks on keys starting with "listcolumnap" or "entity"
	 * open the member dialogs.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		String entryId = "";
		switch (key) {
		case CONVERT_FORMULA: // 折算公式编辑框
			openCvtFormula();
			break;
		case "planexpireddate":
			entryId = OperationEnum.SPECIAL_RATE.getEntryentity();
		case "formulaexpireddate":
			if (StringUtils.isBlank(entryId)) {
				entryId = OperationEnum.SPECIAL_FORMULA.getEntryentity();
			}
			openExpiredDateF7(entryId, key);
			break;
		}
		if (key.startsWith("listcolumnap")) { // 用户自定义维度
			openCustomDimF7(key);
		}
		if (key.startsWith("entity")) {
			// 多成员字段
			openDimF7(key);
		}
	}

	/**
	 * Opens the multi-member selection dialog for a fixed dimension field. The dimension sequence
	 * comes from the key suffix, the current row's hidden JSON is passed back so earlier choices
	 * appear preselected, and the key is used as callback id.
	 */
	private void openDimF7(String key) {
		if (0L == getModelId()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		String modelId = String.valueOf(getModelId());
		// E.g. "entity_company_12" gives 12 and "entitymember_1_1" gives 1; the value is also used
		// to look up the dimension name for the caption.
		int paramvalue = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
		Map<String, Object> params = new HashMap<>();
		params.put("dimension", paramvalue + "");
		params.put("sign", key);
		params.put("KEY_MODEL_ID", modelId);
		String entryName;
		// A "1_1" inside the key marks the rate grid's member field; every other field belongs to
		// the formula grid, whose current row is then read.
		if (key.indexOf("1_1") > 0) {
			entryName = OperationEnum.SPECIAL_RATE.getEntryentity();
		} else {
			entryName = OperationEnum.SPECIAL_FORMULA.getEntryentity();
		}
		int index = getModel().getEntryCurrentRowIndex(entryName);
		Object data = getModel().getValue(key + "_hidden", index);
		// data为空或者""，不需要回显内容。
		if (null != data && !"".equals(data)) {
			params.put(key, data); // 将选中的成员传到后端
		}
		// Year, period and model values are written into this page's cache before the dialog
		// opens.
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put("yearNum", "");
		pageCache.put("periodId", "0");
		pageCache.put("KEY_MODEL_ID", modelId);

		// 每次点击时，都需要重新进行选择，所以无论选择框弹窗是否被取消，都必须清除前端缓存，以保证能正常执行F7事件。
		pageCache.remove(key);

		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setFormId("bcm_mulmemberf7base_tem");
		formParameter.getOpenStyle().setShowType(ShowType.Modal);
		formParameter.setCustomParams(params);
		formParameter.setCaption(String.format(
				ResManager.loadKDString("%s - 成员选择", "ConvertSettingPlugin_27", "fi-bcm-formplugin", new Object[0]),
				QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));

		// 设置弹窗关闭回调
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		formParameter.setCloseCallBack(closeCallBack);
		// 弹出动态F7，选择维度成员
		this.getView().showForm(formParameter);
	}

	/**
	 * Opens the member dialog for a user-defined dimension column. The column key is first mapped
	 * through the page cache to the "membermodel_number_dseq" key stored by refreshUserDefineDim,
	 * and the sequence is parsed from its last segment.
	 */
	private void openCustomDimF7(String key) {
		if (0L == getModelId()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		String modelId = String.valueOf(getModelId());
		String ctrlKey = getPageCache().get(key);
		// E.g. a cached key ending in "_8" gives dimension sequence 8, which is sent as the
		// dialog's dimension.
		int paramvalue = Integer.parseInt(ctrlKey.substring(ctrlKey.lastIndexOf('_') + 1));
		Map<String, Object> params = new HashMap<>(4);
		params.put("dimension", paramvalue + "");
		params.put("sign", ctrlKey);
		int index = getModel().getEntryCurrentRowIndex(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		// The column always belongs to the formula grid, so the formula grid's current row
		// supplies the hidden JSON; the preselection is passed under the dimension key, not under
		// the column key.
		Object data = getModel().getValue(key + "_hidden", index);
		// data为空或者""，不需要回显内容。
		if (null != data && !"".equals(data)) {
			params.put(ctrlKey, data); // 将选中的成员传到后端
		} else {
			// 没有选择需要将缓存清除
			getPageCache().remove(ctrlKey);
		}
		params.put("KEY_MODEL_ID", modelId);
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		pageCache.put("yearNum", "");
		pageCache.put("periodId", "0");
		pageCache.put("KEY_MODEL_ID", modelId);
		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setFormId("bcm_mulmemberf7_tem_ic");
		formParameter.getOpenStyle().setShowType(ShowType.Modal);
		formParameter.setCustomParams(params);
		formParameter.setCaption(String.format(
				ResManager.loadKDString("%s - 成员选择", "ConvertSettingPlugin_27", "fi-bcm-formplugin", new Object[0]),
				QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));

		// 设置弹窗关闭回调
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		formParameter.setCloseCallBack(closeCallBack);
		// 弹出动态F7，选择维度成员
		this.getView().showForm(formParameter);
	}

	/**
	 * Registers both scenario fields as single-member pickers limited to leaf members, and records
	 * that "scenario2" refers to the scenario dimension because its key does not match that name.
	 * Before-F7 listeners are added to the four basedata fields that beforeF7Select filters.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(Collections.singletonList("scenario"), SingleF7TypeEnum.LEAF, map);
		asMapF7toType(Collections.singletonList("scenario2"), SingleF7TypeEnum.LEAF, map);
		// 创建映射
		Map<String, String> key2dim = new HashMap<>();
		key2dim.put("scenario2", "scenario");
		// 创建映射结束
		getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
		initSingleMemberF7(map);
		BasedataEdit source = (BasedataEdit) this.getControl("exchagerate");
		source.addBeforeF7SelectListener(this);
		BasedataEdit plan = (BasedataEdit) this.getControl("plan");
		plan.addBeforeF7SelectListener(this);
		BasedataEdit convertaudittrial = (BasedataEdit) this.getControl("convertaudittrial");
		convertaudittrial.addBeforeF7SelectListener(this);
		BasedataEdit cvtdiffaudittrial = (BasedataEdit) this.getControl("cvtdiffaudittrial");
		cvtdiffaudittrial.addBeforeF7SelectListener(this);
	}

	/**
	 * Prepares a new form: in the report application the difference audit-trail panel and field
	 * are hidden, and the default conversion path text is shown. The model of the user's last
	 * selection is then loaded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (ApplicationTypeEnum.RPT.appnum.equals(getBizAppId())) {
			getView().setVisible(false,"flexpanelap18","cvtdiffaudittrial");
		}
		this.getModel().setValue(AUTO_PATH, ResManager.loadKDString("默认币EC->母币PC", "ConvertSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		// All user-defined dimension columns start hidden; refreshUserDefineDim shows the ones the
		// model has.
		for (String field : dimcol) {
			this.getView().setVisible(Boolean.FALSE, field);
		}
		// 如果没有模型被选中
		if (StringUtils.isBlank(modelId) || "0".equals(modelId) ) {
			return;
		}
		this.getModel().setValue("model", modelId);
		initData("");
	}

	/**
	 * Closing with unsaved edits while holding the lock is cancelled and turned into the save
	 * prompt with callback id "bar_exit"; confirmCallBack then saves and closes, or closes without
	 * saving.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (!StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
			if (this.getModel().getDataChanged()) {
				this.getView().showConfirm(
						ResManager.loadKDString("数据发生了变化，是否进行保存？", "ConvertSettingPlugin_29", "fi-bcm-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("bar_exit", this));
				e.setCancel(true);
			}
		}
	}

	/**
	 * Item listeners cover the three toolbars; click listeners cover the formula field, both
	 * expiry-date fields, the user-defined columns and the multi-member fields. The formula grid's
	 * members are registered through MULTIPLE_MEMBER_AP, which contains them.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap", "advcontoolbarap2", "rate_tool");
		addClickListeners(CONVERT_FORMULA,
				OperationEnum.SPECIAL_RATE.getExpiredDate(), OperationEnum.SPECIAL_FORMULA.getExpiredDate());
		addClickListeners(dimcol);
		addClickListeners(MULTIPLE_MEMBER_AP);
		addClickListeners(FORMULA_MULTIPLE_MEMBER_AP_IF);
	}

	/**
	 * 打开折算公式编辑界面
	 */
	private void openCvtFormula() {
		if (0L == getModelId()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_convertformula_edit");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		int index = getModel().getEntryCurrentRowIndex(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		Object formula = getModel().getValue("convertformula_hidden", index);
		// 已有公式时回显
		if (null != formula && StringUtils.isNotBlank(String.valueOf(formula))) {
			formShowParameter.setCustomParam("formula", formula);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "CvtFormula");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 打开有效期间选择界面
	 */
	private void openExpiredDateF7(String entryId, String key) {
		long modelIdl = getModelId();
		if (0L == modelIdl) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_expire_date_f7");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(
				ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
		formShowParameter.setCustomParam("entryId", entryId);
		int index = getModel().getEntryCurrentRowIndex(entryId);
		Object data = getModel().getValue(key + "_hidden", index);
		if (!StringUtils.isEmpty(String.valueOf(data))) {
			formShowParameter.setCustomParam("effective", data);
		}
		// 高级折算配置与特殊折算公式使用不同的情景字段
		String scenarioKey = OperationEnum.SPECIAL_RATE.getExpiredDate().equals(key) ? "scenario" : "scenario2";
		Object scenario = getModel().getValue(scenarioKey);
		if (scenario instanceof DynamicObject) {
			Long scenarioId = ((DynamicObject) scenario).getLong("id");
			formShowParameter.setCustomParam("KEY_SCENARIO_ID", scenarioId);
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Describes each tab: its tab panel key, the grid it edits, the field holding a row's stored
	 * id, the table behind it and the row's validity field. BASE_SETTING has no grid, so its other
	 * values are empty strings.
	 */
	public enum OperationEnum {
		// 标准折算设置
		BASE_SETTING("tabpageap", "", "", "", "", new MultiLangEnumBridge("标准折算设置", "ConvertSettingPlugin_36", "fi-bcm-formplugin")),
		// 高级折算配置
		SPECIAL_RATE("tabpageap1", "planentry", "specialrateid", "t_bcm_specialrate", "planexpireddate", new MultiLangEnumBridge("高级折算配置", "ConvertSettingPlugin_39", "fi-bcm-formplugin")),
		// 特殊折算公式
		SPECIAL_FORMULA("tabpageap2", "convertformulaentry", "convertformulaid", "t_bcm_userdefcvtformula",
				"formulaexpireddate", new MultiLangEnumBridge("特殊折算公式", "ConvertSettingPlugin_40", "fi-bcm-formplugin"));

		/**
		 * Localised tab name, loaded again on every getDesc call; used in operation-log texts.
		 */
		private MultiLangEnumBridge desc;
		private String panel;
		private String entryentity;
		private String entityid;
		private String tablename;
		private String expiredDate;

		OperationEnum(String panel, String entryentity, String entityid, String tablename, String expiredDate,
				MultiLangEnumBridge desc) {
			this.desc = desc;
			this.panel = panel;
			this.entryentity = entryentity;
			this.entityid = entityid;
			this.tablename = tablename;
			this.expiredDate = expiredDate;
		}

		public String getDesc() {
			return desc.loadKDString();
		}

		public String getPanel() {
			return panel;
		}

		public String getEntryentity() {
			return entryentity;
		}

		public String getEntityId() {
			return entityid;
		}

		public String getTableName() {
			return tablename;
		}

		public String getExpiredDate() {
			return expiredDate;
		}

		/**
		 * Finds the constant whose panel equals the tab key; returns null for any other key.
		 */
		public static OperationEnum getEnumByTab(String curTab) {
			for (OperationEnum se : OperationEnum.values()) {
				if (Objects.equals(curTab, se.getPanel())) {
					return se;
				}
			}
			return null;
		}
	}

	/**
	 * Writes dialog results into the form. A null result means the dialog closed without a
	 * selection, and the fields are left as they were.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object result = closedCallBackEvent.getReturnData();
		if (null == result) {
			return;
		}
		String key = closedCallBackEvent.getActionId();
		switch (key) {
		case "CvtFormula":
			// The editor returns a serialized pair: p2 is the display text and p1 the formula kept
			// in the hidden field and saved.
			Pair<String, String> formula = (Pair<String, String>) deSerializedBytes(String.valueOf(result));
			int entryIndex = getModel().getEntryCurrentRowIndex(OperationEnum.SPECIAL_FORMULA.getEntryentity());
			getModel().setValue(CONVERT_FORMULA, formula.p2, entryIndex);
			getModel().setValue(CONVERT_FORMULA + "_hidden", formula.p1, entryIndex);
			getModel().setValue(IS_TEMPLET_UPDATE, 1, entryIndex);
			break;
		case "ExpiredDate":
			// The period dialog returns JSON carrying the grid key it was opened for, the display
			// text and the effective-period JSON; the grid key decides which grid's current row is
			// filled.
			String data = (String) deSerializedBytes(String.valueOf(result));
			JSONObject obj = JSON.parseObject(data);
			String entryId = obj.getString("entryId");
			int index = getModel().getEntryCurrentRowIndex(entryId);
			if (OperationEnum.SPECIAL_RATE.getEntryentity().equals(entryId)) {
				getModel().setValue(OperationEnum.SPECIAL_RATE.getExpiredDate(), obj.get("text"), index);
				getModel().setValue(OperationEnum.SPECIAL_RATE.getExpiredDate() + "_hidden", obj.getString("effective"),
						index);
			} else {
				getModel().setValue(OperationEnum.SPECIAL_FORMULA.getExpiredDate(), obj.get("text"), index);
				getModel().setValue(OperationEnum.SPECIAL_FORMULA.getExpiredDate() + "_hidden",
						obj.getString("effective"), index);
			}
			break;
		}
		// 多成员字段
		if (key.startsWith("entity") || key.startsWith("listcolumnap")) {

			DynamicObjectCollection doc = (DynamicObjectCollection) result;
			String actionId = closedCallBackEvent.getActionId();
			StringBuilder showName = new StringBuilder();
			String entryName;
			// Same routing as openDimF7: a "1_1" in the callback id means the rate grid, otherwise
			// the formula grid.
			if (actionId.indexOf("1_1") > 0) {
				entryName = OperationEnum.SPECIAL_RATE.getEntryentity();
			} else {
				entryName = OperationEnum.SPECIAL_FORMULA.getEntryentity();
			}
			int index = getModel().getEntryCurrentRowIndex(entryName);
			// 如果doc不为空
			if (!doc.isEmpty()) {
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				for (DynamicObject dy : doc) {
					Map<String, String> map = new HashMap<>();
					map.put("id", dy.get(4).toString());
					map.put("scope", dy.get(5).toString());
					map.put("number", dy.get(2).toString());
					map.put("name", dy.get(3).toString());
					map.put("pid", dy.get(6).toString());
					buildPageViewShowName(showName, dy.get(3).toString(), dy.getInt(5));
					list.add(map);
				}
				// The display text drops the trailing comma, e.g. "A,B," becomes "A,B"; the hidden
				// field gets the member maps as a JSON array.
				getModel().setValue(actionId, showName.substring(0, showName.length() - 1), index);
				// 保存hidden值（隐藏列）并用JSON形式存储
				getModel().setValue(actionId + "_hidden", JSON.toJSONString(list), index);
			} else {
				getModel().setValue(actionId, "", index);
				getModel().setValue(actionId + "_hidden", "", index);
				// For user-defined columns the cache entry under the column key is the dimension
				// key that refreshUserDefineDim stored, which is still needed, so only fixed
				// fields lose their cached entry.
				if (!actionId.startsWith("listcolumnap")) {
					getPageCache().remove(actionId);
				}
			}
		}
	}

	/**
	 * Appends one member to the display text, always ending with a comma that callers cut off. A
	 * member taken by itself adds just its name, e.g. "X,"; any other range adds the name, a
	 * joining character and the range name.
	 */
	private void buildPageViewShowName(StringBuilder showName, String name, int val) {
		// 除成员本身外，其他范围在名称后附加范围说明
		if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
			showName.append(name).append(',');
		} else {
			showName.append(name)
					.append(ResManager.loadKDString("的", "ConvertSettingPlugin_16", "fi-bcm-formplugin", new Object[0]))
					.append(RangeEnum.getRangeByVal(val).getName()).append(',');
		}
	}

	// 刷新特殊折算公式的成员维度列
	private void refreshUserDefineDim() {
		// The sequence 11, 13 and 17 columns start hidden and are shown only when the model has
		// that dimension and the dimension does not use the user-defined member tree.
		for (String ifField : FORMULA_MULTIPLE_MEMBER_AP_IF) {
			getView().setVisible(Boolean.FALSE, ifField);
		}
		DynamicObjectCollection ifDims = QueryServiceHelper.query("bcm_dimension",
				"id,name,fieldmapped,membermodel,number,dseq", new QFBuilder().add("model", "=", getModelId())
						.add("dseq", "in", new Integer[] { Integer.valueOf(11), Integer.valueOf(13),
								Integer.valueOf(17) })
						.toArray(),
				"dseq");
		for (DynamicObject dimension : ifDims) {
			if (!"bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))) {
				String key = "entitymember_" + dimension.getString("dseq");
				getView().setVisible(Boolean.TRUE, key);
			}
		}
		JSONArray dims;
		// User-defined dimensions come from the page cache when present, which is emptied whenever
		// the model changes, otherwise from the database through getUserDefineDim.
		if (this.getPageCache().get("userDefineDim") != null) {
			dims = SerializationUtils.fromJsonString(this.getPageCache().get("userDefineDim"),
					JSONArray.class);
		} else {
			dims = getUserDefineDim();
		}

		// All seven columns are hidden and then shown one per dimension in sequence order, each
		// with the dimension's name as caption.
		getView().setVisible(Boolean.FALSE, dimcol);
		for (int i = 0; i < dims.size(); i++) {
			JSONObject dim = dims.getJSONObject(i);
			// membermodel_number_dseq
			String ctrlKey = dim.getString("membermodel") + '_' + dim.getString("number") + '_'
					+ dim.getIntValue("dseq");
			getPageCache().put(dimcol[i], ctrlKey);
			TextEdit edit = (TextEdit) getView().getControl(dimcol[i]);
			edit.setCaption(new LocaleString((String) dim.get("name")));
			getView().setVisible(Boolean.TRUE, dimcol[i]);
		}
	}

	/**
	 * 默认选择汇率方案
	 */
	public void selectDefaultRate() {
		IDNumberTreeNode ratePresetNode = MemberReader
				.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), "RatePreset");
		if (ratePresetNode != IDNumberTreeNode.NotFoundTreeNode) {
			getModel().setValue("exchagerate", ratePresetNode.getId());
			getPageCache().put("default_exchangerate", ratePresetNode.getId().toString());
		}
		getModel().setValue("radio_convertaudittrial", "1");
		setDefaultConvertAudittrial();
		setDefaultCvtDiffAudittrial();
	}

	private void setDefaultCvtDiffAudittrial() {
		setDefaultAudittrial("cvtdiffaudittrial", "TraDif");
	}

	private void setDefaultConvertAudittrial() {
		setDefaultAudittrial("convertaudittrial", "EntityInput");
	}

	/**
	 * Looks up the audit-trail member with the given number in the current model and stores its
	 * base tree node id in the field; a missing member leaves the field unchanged.
	 */
	private void setDefaultAudittrial(String viewModelKey, String atNumber) {
		IDNumberTreeNode auditTrialNode = MemberReader.findMemberByNumber(
				MemberReader.findModelNumberById(getModelId()), DimEntityNumEnum.AUDITTRIAL.getNumber(), atNumber);
		if (auditTrialNode != IDNumberTreeNode.NotFoundTreeNode) {
			getModel().setValue(viewModelKey, auditTrialNode.getBaseTreeNode().getId());
		}
	}

	/**
	 * Queries the model's non-system dimensions ordered by sequence, keeps field, id, name, member
	 * model, number and sequence for each, and caches the list as JSON so later loads skip the
	 * query.
	 */
	private JSONArray getUserDefineDim() {
		Long modelId = getModelId();
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
				"id,name,fieldmapped,membermodel,number,dseq", new QFBuilder().add("model", "=", modelId)
						.add("issysdimension", "=", "0").toArray(),
				"dseq");
		JSONArray dimlist = new JSONArray();
		for (DynamicObject dim : dims) {
			JSONObject dimmap = new JSONObject();
			dimmap.put("field", dim.getString("fieldmapped"));
			dimmap.put("id", dim.getString("id"));
			dimmap.put("name", dim.getString("name"));
			dimmap.put("membermodel", dim.getString("membermodel"));
			dimmap.put("number", dim.getString("number"));
			dimmap.put("dseq", dim.getInt("dseq"));
			dimlist.add(dimmap);
		}
		getPageCache().put("userDefineDim", SerializationUtils.toJsonString(dimlist));
		return dimlist;
	}

	/**
	 * 数据加载
	 * 
	 * @param operationEnum
	 */
	private void loadData(ConvertSettingPlugin.OperationEnum operationEnum) {
		switch (operationEnum) {
		case BASE_SETTING:
			loadStandard();
			break;
		case SPECIAL_RATE:
			loadSpecialRate();
			break;
		case SPECIAL_FORMULA:
			loadSpecialeffective();
			break;
		}
		this.getModel().updateCache();
		this.getModel().setDataChanged(false);
	}

	/**
	 * 加载标准折算设置
	 */
	private void loadStandard() {
		// Scenario 0 selects the model-wide standard record.
		QFilter[] qFilters = new QFBuilder("model", "=", getModelId()).add("scenario", "=", 0).toArray();
		DynamicObject baseCvtFormula = BusinessDataServiceHelper.loadSingle("bcm_basecvtformula",
				"id, balance, profitloss, rights , exchangerate,isautoconvert, convertmodel, convertaudittrial, cvtdiffaudittrial",
				qFilters);
		this.getModel().beginInit();
		// A model without a standard record gets defaults and an immediate save, so a record
		// exists from the first load onwards.
		if (baseCvtFormula == null) {
			selectDefaultRate();
			// 默认创建一条数据，这样标准折算设置不选择，也自动把默认货币模板加载进去
			saveStandard();
			this.getModel().endInit();
			getView().updateView(OperationEnum.BASE_SETTING.getPanel());
			return;
		}
		this.getModel().setValue("balance_radio", Integer.valueOf(baseCvtFormula.getInt("balance")));
		this.getModel().setValue("profitloss_radio", Integer.valueOf(baseCvtFormula.getInt("profitloss")));
		this.getModel().setValue("rights_radio", Integer.valueOf(baseCvtFormula.getInt("rights")));
		if (baseCvtFormula.get("exchangerate") != null) {
			this.getModel().setValue("exchagerate", baseCvtFormula.get("exchangerate"));
		}
		// Mode "1" enables the conversion audit-trail field and falls back to the default member
		// when none is stored; other modes disable it.
		this.getModel().setValue("radio_convertaudittrial", baseCvtFormula.getString("convertmodel"));
		if (baseCvtFormula.getString("convertmodel").equals("1")) {
			this.getView().setEnable(true, "convertaudittrial");
			if (baseCvtFormula.get("convertaudittrial") != null) {
				this.getModel().setValue("convertaudittrial", baseCvtFormula.get("convertaudittrial"));
			} else {
				setDefaultConvertAudittrial();
			}
		} else {
			this.getView().setEnable(false, "convertaudittrial");
		}
		if (baseCvtFormula.get("cvtdiffaudittrial") != null) {
			this.getModel().setValue("cvtdiffaudittrial", baseCvtFormula.get("cvtdiffaudittrial"));
		} else {
			setDefaultCvtDiffAudittrial();
		}
		this.getModel().setValue(IS_AUTO_CONVERT, baseCvtFormula.get("isautoconvert"));
		this.getModel().endInit();
		getView().updateView(OperationEnum.BASE_SETTING.getPanel());
		// Enabling and disabling make no sense for the single standard record, so the button is
		// hidden here and shown again by the grid loaders.
		this.getView().setVisible(false, "bar_enable");
	}

	/**
	 * 加载高级折算配置
	 */
	private void loadSpecialRate() {
		this.getModel().deleteEntryData(OperationEnum.SPECIAL_RATE.getEntryentity());
		DynamicObject[] specialrates = BusinessDataServiceHelper.load("bcm_specialrate",
				StringUtils.join(SPECIALRATE_COLUM, ","),
				new QFBuilder().add("model", "=", getModelId()).toArray(), "id");
		if (ArrayUtils.isNotEmpty(specialrates)) {
			this.getModel().beginInit();
			this.getModel().batchCreateNewEntryRow(OperationEnum.SPECIAL_RATE.getEntryentity(), specialrates.length);
			int index = 0;
			for (DynamicObject entry : specialrates) {
				this.getModel().setValue(OperationEnum.SPECIAL_RATE.getEntityId(), entry.get("id"), index);
				this.getModel().setValue("plan", entry.get("exchangerate"), index);
				this.getModel().setValue("scenario", entry.get("scenario"), index);
				this.getModel().setValue("executionorder", entry.get("executionorder"), index);
				this.getModel().setValue("description", entry.get("description"), index);
				this.getModel().setValue("isautoconvert1", entry.get("isautoconvert"), index);
				this.getModel().setValue("status", entry.get("status"), index);

				DynamicObjectCollection entryentitys = entry.getDynamicObjectCollection("entryentity");
				if (null != entryentitys && !entryentitys.isEmpty()) {
					// Members are sorted by their id text so the display order is stable between
					// loads.
					entryentitys.sort(Comparator.comparing(e -> e.getString("memberid")));
					StringBuilder showName = new StringBuilder();
					// list用于保存hidden值
					List<HashMap<String, String>> list = new ArrayList<>(entryentitys.size());
					IDNumberTreeNode node = null;
					for (DynamicObject entity : entryentitys) {
						HashMap<String, String> map = new HashMap<>();

						long memberId = entity.getLong("memberid");
						// A member is looked up in the entity tree first and then among custom
						// property values. A member found in neither is left out of both the
						// display text and the hidden JSON, so it is not written back on the next
						// save.
						node = MemberReader.findEntityMemberById(this.getModelId(), memberId);
						if (node == IDNumberTreeNode.NotFoundTreeNode) {
							// 当前成员不在实体成员树中，尝试按自定义属性值查找
							node = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", this.getModelId()).getOrDefault(memberId, IDNumberTreeNode.NotFoundTreeNode);
						}

						if (node == IDNumberTreeNode.NotFoundTreeNode) {
							continue;
						}

						if (entity.get("propertyid") != null) {
							map.put("pid", entity.getDynamicObject("propertyid").getString("id"));
						}
						map.put("id", String.valueOf(memberId));
						map.put("scope", entity.getString("membbound"));
						map.put("number", node.getNumber());
						map.put("name", node.getName());
						buildPageViewShowName(showName, map.get("name"), entity.getInt("membbound"));
						list.add(map);
					}
					// 设置实体主字段值
					this.getModel().setValue("entitymember_1_1",
							showName.length() > 0 ? showName.substring(0, showName.lastIndexOf(",")) : "", index);
					// hidden值处理
					this.getModel().setValue("entitymember_1_1_hidden", JSON.toJSONString(list), index);
				}
				DynamicObjectCollection effectives = entry.getDynamicObjectCollection("effective");
				showEffective(OperationEnum.SPECIAL_RATE.getExpiredDate(), effectives, index);
				index++;
			}
			this.getModel().endInit();
		}

		this.getModel().updateEntryCache(
				this.getModel().getEntryEntity(OperationEnum.SPECIAL_RATE.getEntryentity()));
		getView().updateView(OperationEnum.SPECIAL_RATE.getEntryentity());
		this.getView().setVisible(true, "bar_enable");
	}

	/**
	 * Turns a record's validity sub-rows into display text and hidden JSON; with no sub-rows both
	 * fields are left untouched. Sub-rows are grouped by seq, with groups in string order of seq,
	 * and the first row of each group supplies year, apply type and year scope.
	 */
	private void showEffective(String entryId, DynamicObjectCollection effectives, int index) {
		if (effectives != null && !effectives.isEmpty()) {
			Map<String, List<DynamicObject>> eMap = effectives.stream()
					.collect(Collectors.groupingBy(this::groupBySeq));
			TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
			/* 接口数据格式 */
			Map<String, Set<Long>> effectivedata = new TreeMap<>();
			StringBuilder str = new StringBuilder();
			for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
				List<DynamicObject> es = effectiveEntry.getValue();
				es.sort(Comparator.comparing(e -> e.getDynamicObject("effectiveperiod").getString("name")));
				// 会计期间
				Set<Long> periodIds = new HashSet<>();
				// Period ids of the group, leaving out rows without a period or with period id 0;
				// an empty set stands for all periods.
				periodIds = es.stream().filter(ef -> null != ef.getDynamicObject("effectiveperiod")
						&& 0L != ef.getDynamicObject("effectiveperiod").getLong("id"))
						.map(e -> e.getDynamicObject("effectiveperiod").getLong("id")).collect(Collectors.toSet());

				// 会计年度
				DynamicObject effective = es.get(0);
				// Hidden key "seq@yearId@applytype@yearscope", with "null" when no year is set.
				// E.g. seq "1", year id 100, apply type "1" and periods 5 and 6 give
				// "1@100@1@<scope>" mapped to [5,6]; collectEffective splits the same key on '@'.
				effectivedata.put(
						effectiveEntry.getKey() + "@" +
								Optional.ofNullable(effective.getDynamicObject("effectiveyear"))
										.map(year -> year.getString("id")).orElse("null")
								+ "@" + effective.getString("applytype") + "@"
								+ effective.getString("yearscope"),
						periodIds);
				// Apply type "1" shows the "applies" text, any other value the "exception" text,
				// followed by year name, year-scope name and period names, or the all-periods
				// text, and a ';' after each group.
				str.append("1".equals(effective.getString("applytype"))
						? ResManager.loadKDString("适用", "ConvertSettingPlugin_17", "fi-bcm-formplugin", new Object[0])
						: ResManager.loadKDString("例外", "ConvertSettingPlugin_18", "fi-bcm-formplugin", new Object[0]));
				// 会计年度名称
				str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear"))
						.map(year -> year.getString("name")).orElse(""));
				// 年度范围
				str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());

				if (!periodIds.isEmpty()) {
					for (DynamicObject esp : es) {
						DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
						str.append(effectiveperiod.getString("name"));
					}
				} else {
					str.append(ResManager.loadKDString("所有期间", "ConvertSettingPlugin_19", "fi-bcm-formplugin", new Object[0]));
				}
				str.append(';');
			}
			this.getModel().setValue(entryId, str.toString(), index);
			this.getModel().setValue(entryId + "_hidden", JSON.toJSONString(effectivedata), index);
		}
	}

	/**
	 * Groups validity sub-rows by their seq value.
	 */
	private String groupBySeq(DynamicObject o) {
		return o.getString("seq");
	}

	/**
	 * Groups member sub-rows by their stored dimension number.
	 */
	private String groupByDimnum(DynamicObject o) {
		return o.getString("dimensionnum");
	}

	/**
	 * 加载特殊折算公式及有效期间
	 */
	private void loadSpecialeffective() {
		refreshUserDefineDim();
		this.getModel().deleteEntryData(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		QFilter[] filter = new QFBuilder().add("model", "=", getModelId()).toArray();
		DynamicObject[] formulas = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
				StringUtils.join(USERDEFCVTFORMULA_COLUM, ","), filter, "id");
		if (!ArrayUtils.isEmpty(formulas)) {
			this.getModel().beginInit();
			// Rows are appended after the current row count, which is 0 because the grid was just
			// cleared.
			int index = getModel().getEntryRowCount(OperationEnum.SPECIAL_FORMULA.getEntryentity());
			this.getModel().batchCreateNewEntryRow(OperationEnum.SPECIAL_FORMULA.getEntryentity(), formulas.length);
			String modelNum = MemberReader.findModelNumberById(getModelId());
			for (DynamicObject entry : formulas) {
				this.getModel().setValue("executionorder1", entry.get("executionorder"), index);
				this.getModel().setValue("description1",
						Optional.ofNullable(entry.get("description")).orElse(""), index);
				this.getModel().setValue("scenario2", entry.get("scenario"), index);
				this.getModel().setValue(OperationEnum.SPECIAL_FORMULA.getEntityId(), entry.getLong("id"), index);
				this.getModel().setValue("status1", entry.get("status"), index);
				// A template is shown only when the reference has a non-zero id.
				if (null != entry.get("template") && 0L != entry.getDynamicObject("template").getLong("id")) {
					this.getModel().setValue("template", entry.get("template"), index);
				}
				String cvtformulaechoed = entry.getString("cvtformulaechoed");
				// The stored formula goes into the hidden field unchanged and into the display
				// field after transFormula converts it.
				if (StringUtils.isNotBlank(cvtformulaechoed)) {
					this.getModel().setValue("convertformula", transFormula(cvtformulaechoed), index);
					this.getModel().setValue("convertformula_hidden", cvtformulaechoed, index);
				}
				// 从数据库获得的数据，还原成ap界面的数据
				DynamicObjectCollection entryentitys = entry.getDynamicObjectCollection("entryentity");
				if (null != entryentitys && !entryentitys.isEmpty()) {
					Map<String, List<DynamicObject>> map = entryentitys.stream()
							.collect(Collectors.groupingBy(this::groupByDimnum));
					int finalIndex = index;
					// Each dimension group is matched to a field, first through the fixed field
					// map and then through the user-defined column whose cached key has that
					// number as its second-to-last segment; a group with no match is not shown.
					map.forEach((dimNumer, dimList) -> {
						// cache matched rule dimension and keep the id
						String entityId = "";
						// 优先查找名称是否与定义的集合中相匹配
						for (Map.Entry<String, String> m : MULTIPLE_MEMBER_NUMBER_MAP.entrySet()) {
							if (m.getValue().equals(dimNumer)) {
								entityId = m.getKey();
								break;
							}
						}
						// 如果没有找到，就判断是不是用户自定义的匹配规则
						if (StringUtils.isBlank(entityId)) {
							for (String dimcolKey : dimcol) {
								String ctrlKey = getPageCache().get(dimcolKey);
								if (StringUtils.isNotBlank(ctrlKey)) {
									String[] c = ctrlKey.split("_");
									String temp = c[c.length - 2];
									if (temp.equals(dimNumer)) {
										entityId = dimcolKey;
										break;
									}
								}
							}
						}

						if (StringUtils.isNotBlank(entityId)) {
							ArrayList<HashMap<String, String>> list = new ArrayList<>(dimList.size());
							StringBuilder showName = new StringBuilder();
							for (DynamicObject dimMember : dimList) {
								HashMap<String, String> dm = new HashMap<>();
								// A property-value member uses the property value's id as both id
								// and pid, so collectDimData saves it again as a property value;
								// other members are looked up by number in their dimension and
								// skipped when not found.
								if (dimMember.get("propertyvalue") != null) {
									DynamicObject member = dimMember.getDynamicObject("propertyvalue");
									dm.put("id", member.getString("id"));
									dm.put("pid", member.getString("id"));
									dm.put("name", member.getString("name"));
								} else {
									IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumer,
											dimMember.getString("membernum"));
									if (node == IDNumberTreeNode.NotFoundTreeNode) {
										continue;
									}
									dm.put("id", node.getId().toString());
									dm.put("name", node.getName());
								}

								dm.put("scope", dimMember.getString("membbound"));
								dm.put("number", dimMember.getString("membernum"));
								buildPageViewShowName(showName, dm.get("name"), dimMember.getInt("membbound"));
								list.add(dm);
							}
							// del ','
							this.getModel().setValue(entityId,
									showName.length() > 0 ? showName.substring(0, showName.length() - 1) : "",
									finalIndex);
							this.getModel().setValue(entityId + "_hidden", JSON.toJSONString(list), finalIndex);
						}
					});
				}
				DynamicObjectCollection effectives = entry.getDynamicObjectCollection("effective");
				showEffective(OperationEnum.SPECIAL_FORMULA.getExpiredDate(), effectives, index);
				index++;
			}
			this.getModel().endInit();
		}
		this.setAuditTrailColVisible();
		this.setChangeTypeColVisible();
		this.setOpenByManual();
		this.getModel().updateEntryCache(
				this.getModel().getEntryEntity(OperationEnum.SPECIAL_FORMULA.getEntryentity()));
		getView().updateView(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		this.getView().setVisible(true, "bar_enable");
	}

	/**
	 * The audit-trail member column is shown only in audit-trail mode "2" and only when the model
	 * has an audit-trail dimension.
	 */
	private void setAuditTrailColVisible() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		boolean isShowAuditTrailColumn = "2".equals(this.getModel().getValue("radio_convertaudittrial"))
				&& isExistAuditTrailDimension(this.getModelId());
		entryGrid.setColumnProperty("entitymember_9", "visible", isShowAuditTrailColumn);
	}

	/**
	 * The change-type column is shown only when the model has a change-type dimension.
	 */
	private void setChangeTypeColVisible() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		Boolean isShowCTColumn = isExistChangeTypeDimension(this.getModelId());
		entryGrid.setColumnProperty("entitymember_10", "visible", isShowCTColumn);
	}

	/**
	 * The sequence 11, 17 and 13 columns are shown according to whether the model has the
	 * MYCOMPANY_DIM, DATASORT_DIM and RULE_DIM dimensions respectively.
	 */
	private void setOpenByManual() {
		EntryGrid entryGrid = (EntryGrid) getView().getControl(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		Boolean isShowMCColumn = isExistDimension(MemberReader.findModelNumberById(this.getModelId()),
				PresetConstant.MYCOMPANY_DIM);
		Boolean isShowDSColumn = isExistDimension(MemberReader.findModelNumberById(this.getModelId()),
				PresetConstant.DATASORT_DIM);
		Boolean isShowRColumn = isExistDimension(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.RULE_DIM);
		entryGrid.setColumnProperty("entitymember_11", "visible", isShowMCColumn);
		entryGrid.setColumnProperty("entitymember_17", "visible", isShowDSColumn);
		entryGrid.setColumnProperty("entitymember_13", "visible", isShowRColumn);
	}

	/**
	 * 保存标准折算设置 存在更新
	 */
	private Boolean saveStandard() {
		DynamicObject baseCvtFormula = null;
		long modelId = this.getModelId();
		if (modelId == 0L) {
			return Boolean.FALSE;
		}
		// 先删除
		DeleteServiceHelper.delete("bcm_basecvtformula",
				new QFBuilder().add("model", "=", modelId).add("scenario", "=", 0).toArray());
		DynamicObject standard = QueryServiceHelper.queryOne("bcm_basecvtformula", "id,model",
				new QFBuilder().add("model", "=", modelId).add("scenario", "=", 0).toArray());
		// 查询不到结果时需要新增
		if (null == standard) {
			baseCvtFormula = BusinessDataServiceHelper.newDynamicObject("bcm_basecvtformula");
		} else {
			baseCvtFormula = BusinessDataServiceHelper.loadSingle(standard.get("id"), "bcm_basecvtformula");
		}
		if (baseCvtFormula == null) {
			return Boolean.FALSE;
		}

		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();

		baseCvtFormula.set("model", this.getModel().getValue("model"));
		baseCvtFormula.set("creator", userId);
		baseCvtFormula.set("createtime", time);
		baseCvtFormula.set("modifier", userId);
		baseCvtFormula.set("modifytime", time);
		baseCvtFormula.set("balance", this.getModel().getValue("balance_radio"));
		baseCvtFormula.set("profitloss", this.getModel().getValue("profitloss_radio"));
		baseCvtFormula.set("rights", this.getModel().getValue("rights_radio"));
		baseCvtFormula.set("exchangerate", this.getModel().getValue("exchagerate"));
		baseCvtFormula.set("isautoconvert", this.getModel().getValue(IS_AUTO_CONVERT));
		baseCvtFormula.set("convertmodel", this.getModel().getValue("radio_convertaudittrial"));
		baseCvtFormula.set("convertaudittrial", this.getModel().getValue("convertaudittrial"));
		baseCvtFormula.set("cvtdiffaudittrial", this.getModel().getValue("cvtdiffaudittrial"));
		// After the save, the cached standard-plan audit trail and the model's rate cache are
		// cleared so later conversions read the new settings.
		SaveServiceHelper.save(new DynamicObject[] { baseCvtFormula });
		/* 刷新折算过程审计线索缓存 */
		ExtConvertServiceHelper.clearStandardCvtPlanAuditTrail(modelId);
		// 清除汇率缓存
		String modelNum = MemberReader.findModelNumberById(modelId);
		ExchangeQueryHelper.clearRateCache(modelNum);
		return Boolean.TRUE;
	}

	/**
	 * 保存高级折算配置 存在更新
	 */
	private boolean saveSpecialRate() {
		DynamicObjectCollection specialRates = getModel()
				.getEntryEntity(OperationEnum.SPECIAL_RATE.getEntryentity());
		if (!checkSpecialRate(specialRates)) {
			return false;
		}
		DynamicObject[] array = new DynamicObject[specialRates.size()];
		// 先删除再新增
		DeleteServiceHelper.delete("bcm_specialrate",
				new QFilter("model", "=", getModelId()).toArray());
		int index = 0;
		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();
		for (DynamicObject specialrate : specialRates) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_specialrate");
			object.set("exchangerate", specialrate.get("plan"));
			object.set("scenario", specialrate.get("scenario"));
			object.set("executionorder", specialrate.get("executionorder"));
			object.set("description", specialrate.get("description"));
			object.set("isautoconvert", specialrate.get("isautoconvert1"));
			object.set("creator", userId);
			object.set("createtime", time);
			object.set("modifier", userId);
			object.set("modifytime", time);
			object.set("model", getModelId());
			object.set("status", specialrate.get("status"));

			// The row's hidden period JSON becomes validity sub-rows through collectEffective.
			String effectiveData = specialrate
					.getString(OperationEnum.SPECIAL_RATE.getExpiredDate() + "_hidden");
			collectEffective(effectiveData, object);
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection("entryentity");
			DynamicObjectType type = dimCollection.getDynamicObjectType();

			// 读取成员内容hidden值（json）
			String filtervalue = specialrate.getString("entitymember_1_1_hidden");
			if (StringUtils.isNotEmpty(filtervalue)) {
				List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(filtervalue,
						List.class);
				// All members of a rate row are stored under the model's system entity dimension,
				// whose id is queried here.
				DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
						new QFBuilder().add("model", "=", getModelId()).add("issysdimension", "=", "1")
								.add("number", "=", DimTypesEnum.ENTITY.getNumber()).toArray());
				for (Map<String, String> map : membColl) {
					DynamicObject dimObject = new DynamicObject(type);
					dimObject.set("memberid", map.get("id"));
					dimObject.set("membbound", map.get("scope"));
					dimObject.set("dimension", dim.get("id"));
					// A property id in the member map marks a custom property value and is stored
					// as propertyid.
					if (StringUtils.isNotBlank(map.get("pid"))) {
						dimObject.set("propertyid", map.get("pid"));
					}
					dimCollection.add(dimObject);
				}
			}
			array[index++] = object;
		}
		SaveServiceHelper.save(array);
		return true;
	}

	/**
	 * Checks each rate row in order and stops at the first failure with a tip. Execution order
	 * must be at least 1, so an empty order, read as 0, fails. A row must set at least one of
	 * scenario, validity (text and hidden value) or entity members (text and hidden value). A rate
	 * scheme is required.
	 */
	private boolean checkSpecialRate(DynamicObjectCollection specialRates) {
		for (DynamicObject specialRate : specialRates) {
			int order = specialRate.getInt("executionorder");
			if (order < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。",
						"ConvertSettingPlugin_20", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			boolean entryFlag = null == specialRate.getDynamicObject("scenario")
					&& (StringUtils.isBlank(specialRate.getString(OperationEnum.SPECIAL_RATE.getExpiredDate() + "_hidden"))
							|| StringUtils.isBlank(specialRate.getString(OperationEnum.SPECIAL_RATE.getExpiredDate())))
					&& (StringUtils.isBlank(specialRate.getString("entitymember_1_1_hidden"))
							|| StringUtils.isBlank(specialRate.getString("entitymember_1_1")));
			if (entryFlag) {
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的成员维度不能全为空。",
						"ConvertSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			Object plan = specialRate.get("plan");
			if (null == plan) {
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的汇率方案不能为空。",
						"ConvertSettingPlugin_22", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * Same rules for formula rows without the scheme check: order at least 1, and at least one of
	 * scenario, validity or any member field must be set.
	 */
	private boolean checkSpecialConvertFormula(DynamicObjectCollection convertFormulas) {
		List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<>(Arrays.asList(MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		// entitymember_1_1 属于高级折算配置，不参与特殊折算公式校验
		entryIds = entryIds.stream().filter(entryId -> !"entitymember_1_1".equals(entryId))
				.collect(Collectors.toList());

		for (DynamicObject convertFormula : convertFormulas) {
			int order = convertFormula.getInt("executionorder1");
			if (order < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。",
						"ConvertSettingPlugin_20", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			// Starts true when neither scenario nor validity is set; the loop keeps it true only
			// while every member field is empty too.
			boolean entryFlag2 = null == convertFormula.getDynamicObject("scenario2") && (StringUtils
					.isBlank(convertFormula.getString(OperationEnum.SPECIAL_FORMULA.getExpiredDate() + "_hidden"))
					|| StringUtils.isBlank(
							convertFormula.getString(OperationEnum.SPECIAL_FORMULA.getExpiredDate())));
			for (String entryKey : entryIds) {
				entryFlag2 = entryFlag2 && checkHiddenValue(entryKey, convertFormula);
			}
			if (entryFlag2) {
				this.getView().showTipNotification(ResManager.loadKDString("设置有误，特殊折算公式的成员维度不能全为空。",
						"ConvertSettingPlugin_23", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * A member field counts as empty when either its display text or its hidden JSON is blank.
	 */
	private boolean checkHiddenValue(String entryKey, DynamicObject convertFormula) {
		String filtervalue = convertFormula.getString(entryKey + "_hidden");
		String showvalue = convertFormula.getString(entryKey);
		return StringUtils.isBlank(filtervalue) || StringUtils.isBlank(showvalue);
	}

	/**
	 * Rebuilds validity sub-rows from the hidden JSON written by showEffective; blank or empty
	 * JSON adds nothing. Each key gives one sub-row per period, or a single sub-row without a
	 * period when the period set is empty, which is read back as all periods.
	 */
	private void collectEffective(String effectiveData, DynamicObject rootObject) {
		if (StringUtils.isBlank(effectiveData)) {
			return;
		}
		DynamicObjectCollection effectiveCollection = rootObject.getDynamicObjectCollection("effective");
		Map<String, Set<Long>> effective = JSON.parseObject(effectiveData,
				new TypeReference<Map<String, Set<Long>>>() {
				}, new Feature[0]);
		if (effective == null || effective.size() == 0) {
			return;
		}
		// The TreeMap adds sub-rows in sorted key order.
		Map<String, Set<Long>> effectiveMap = new TreeMap<>();
		effective.forEach((key, value) -> {
			Set<Long> set = new HashSet<>(value);
			effectiveMap.put(key, set);
		});

		// 查询会计年度
		Set<String> yearIds = new HashSet<>();
		// All year ids are loaded in one query; "null" is removed first because it marks keys
		// without a year.
		effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
		Map<Object, DynamicObject> years = new HashMap<>();
		yearIds.remove("null");
		if (yearIds.size() > 0) {
			years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number",
					new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
		}
		// 查询会计期间
		Collection<DynamicObject> periodDys = new HashSet<>();
		DynamicObjectType entryType = effectiveCollection.getDynamicObjectType();
		for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
			// Key parts are seq, year id, apply type and year scope; e.g. "2@null@0@<scope>" with
			// no periods adds one sub-row with seq 2, no year and apply type "0".
			String[] split = entry.getKey().split("@");
			// 会计期间
			Set<Long> periodIds = entry.getValue();
			if (periodIds.size() > 0) {
				// Only periods that the cache returns for the stored ids become sub-rows.
				periodDys = BusinessDataServiceHelper
						.loadFromCache("bcm_periodmembertree", "id, name, number",
								new QFBuilder("id", "in", periodIds).toArray(), "number")
						.values();
				for (DynamicObject p : periodDys) {
					DynamicObject dynamicObject = new DynamicObject(entryType);
					dynamicObject.set("seq", split[0]);
					dynamicObject.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
					dynamicObject.set("applytype", split[2]);
					dynamicObject.set("yearscope", split[3]);
					dynamicObject.set("effectiveperiod", p.getLong("id"));
					effectiveCollection.add(dynamicObject);
				}
				periodDys.clear();
			} else {
				DynamicObject dynamicObject = new DynamicObject(entryType);
				dynamicObject.set("seq", split[0]);
				dynamicObject.set("effectiveyear", split[1].equals("null") ? null : years.get(Long.valueOf(split[1])));
				dynamicObject.set("applytype", split[2]);
				dynamicObject.set("yearscope", split[3]);
				effectiveCollection.add(dynamicObject);
			}
		}
	}

	/**
	 * 保存特殊折算公式 存在更新
	 *
	 */
	private boolean saveSpecialConvertFormula() {
		DynamicObjectCollection convertFormulas = getModel()
				.getEntryEntity(OperationEnum.SPECIAL_FORMULA.getEntryentity());
		if (!checkSpecialConvertFormula(convertFormulas)) {
			return false;
		}
		List<Long> existIds = new ArrayList<>();
		for (DynamicObject formula : convertFormulas) {
			long id = formula.getLong("convertformulaid");
			if (null != formula.getDynamicObject("template")) {
				existIds.add(id);
			}
		}
		List<DynamicObject> array = new ArrayList<DynamicObject>(convertFormulas.size() - existIds.size());
		List<DynamicObject> uarray = new ArrayList<DynamicObject>(existIds.size());
		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();
		for (DynamicObject formula : convertFormulas) {
			long id = formula.getLong("convertformulaid");
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_userdefcvtformula");
			object.set("scenario", formula.get("scenario2"));
			object.set("executionorder", formula.get("executionorder1"));
			object.set("description", formula.get("description1"));
			object.set("model", getModelId());
			object.set("status", formula.get("status1"));
			// The formula tab always has a validity field, so every row's period JSON is
			// converted.
			if (StringUtils.isNotBlank(OperationEnum.SPECIAL_FORMULA.getExpiredDate())) {
				String effectiveData = formula
						.getString(OperationEnum.SPECIAL_FORMULA.getExpiredDate() + "_hidden");
				collectEffective(effectiveData, object);
			}
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection("entryentity");
			collectDimData(dimCollection, formula);
			object.set("creator", userId);
			object.set("createtime", time);
			object.set("modifier", userId);
			object.set("modifytime", time);
			// The hidden formula is stored as entered for display on the next load, and its
			// English-name form is stored as the formula itself.
			object.set("cvtformulaechoed", formula.getString("convertformula_hidden"));
			object.set("convertformula", formatFormula(formula.getString("convertformula_hidden")));
			if (null != formula.get("template")) {
				// 模板更新
				object.set("id", id);
				object.set("template", formula.get("template"));
				uarray.add(object);
			} else {
				array.add(object);
			}
		}
		// 先删后加
		DeleteServiceHelper.delete("bcm_userdefcvtformula", new QFBuilder().add("model", "=", getModelId()).toArray()); 
		if (!array.isEmpty()) {
			SaveServiceHelper.save(array.toArray(new DynamicObject[0]));
		}
		if (!uarray.isEmpty()) {
			SaveServiceHelper.save(uarray.toArray(new DynamicObject[0]));
		}
		return true;
	}

	/**
	 * Turns every formula-grid member field with display text into member sub-rows from its hidden
	 * JSON.
	 */
	private void collectDimData(DynamicObjectCollection collection, DynamicObject formula) {
		DynamicObjectType type = collection.getDynamicObjectType();
		List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));

		for (String entryKey : entryIds) {
			if (StringUtils.isBlank(formula.getString(entryKey))) {
				continue;
			}
			// 读取成员内容hidden值（json）
			String filtervalue = formula.getString(entryKey + "_hidden");
			if (StringUtils.isNotEmpty(filtervalue)) {
				List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(filtervalue,
						List.class);
				for (Map<String, String> map : membColl) {
					DynamicObject dimObject = new DynamicObject(type);
					// A property id in the map marks a custom property value: its id is stored as
					// propertyvalue, and only the part after ':' is kept as member number, e.g.
					// "P1:M1" gives "M1".
					if (StringUtils.isNotBlank(map.get("pid"))) {
						dimObject.set("propertyvalue", map.get("id"));

						// 自定义属性成员编码形如 属性编码:成员编码，这里只取成员编码
						String[] split = map.get("number").split(":");
						dimObject.set("membernum", split.length > 1 ? split[1] : split[0]);
					} else {
						dimObject.set("membernum", map.get("number"));
					}
					dimObject.set("memberid", map.get("id"));
					dimObject.set("membbound", map.get("scope"));

					// The dimension number comes from the fixed field map or, for user-defined
					// columns, from the second-to-last segment of the cached dimension key; it is
					// empty when neither gives one.
					dimObject.set("dimensionnum", Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(entryKey))
							.orElseGet(() -> {
								String ctrlKey = getPageCache().get(entryKey);
								// 获取其维度编码
								if (StringUtils.isNotBlank(ctrlKey)) {
									String[] c = ctrlKey.split("_");
									return c[c.length - 2];
								}
								return "";
							}));
					collection.add(dimObject);
				}
			}
		}
	}

	/**
	 * Blank formulas are stored as empty text instead of being converted.
	 */
	private String formatFormula(String formula) {
		if (StringUtils.isBlank(formula)) {
			return "";
		}
		// 公式转编码(英文)
		return FormulaServiceHelper.getEnglishName(formula);
	}

	/**
	 * Converts a stored formula into the display form for the current model.
	 */
	private String transFormula(String formula) {
		return FormulaServiceHelper.analyCvtFullFormula(formula, null, getModelId());
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// "No" discards edits: on exit the dirty flag is cleared first so beforeClosed does not
		// ask again, a declined row delete changes nothing, otherwise the current tab is reloaded
		// from the database.
		if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
			if ("bar_exit".equals(callBackId)) {
				this.getModel().setDataChanged(false);
				this.getView().close();
			} else if (!BAR_DEL_ENTRY.equals(callBackId) && !BAR_DEL_ENTRY2.equals(callBackId)) {
				refresh();// 不保存
			}
			return;
		}
		// Every "Yes" answer needs the lock; without it the tab is reloaded instead.
		if (StringUtils.isEmpty(this.getPageCache().get(PAGECACHE_LOCKED))) {
			refresh();// 加锁失败
			return;
		}
		String entry = "";
		String entryId = "";
		checkPerm(BAR_SAVE);
		switch (callBackId) {
		// A tab switch saves first and switches only when the save succeeds, so failed validation
		// leaves the user on the current tab with its tip.
		case "bar_settype":
			boolean flag = actionSave();
			if (flag) {
				((Tab) this.getControl("tabap")).activeTab(OperationEnum.BASE_SETTING.getPanel());
				initData(OperationEnum.BASE_SETTING.getPanel());
			}
			break;
		case "bar_specialrate":
			flag = actionSave();
			if (flag) {
				((Tab) this.getControl("tabap")).activeTab(OperationEnum.SPECIAL_RATE.getPanel());
				initData(OperationEnum.SPECIAL_RATE.getPanel());
			}
			break;
		case "bar_specialformula":
			flag = actionSave();
			if (flag) {
				((Tab) this.getControl("tabap")).activeTab(OperationEnum.SPECIAL_FORMULA.getPanel());
				initData(OperationEnum.SPECIAL_FORMULA.getPanel());
			}
			break;
		case "refresh":
			flag = actionSave();
			if (flag) {
				refresh();
			}
			break;
		case "bar_exit":
			flag = actionSave();
			if (flag) {
				getView().close();
			}
			break;
		// The delete cases only pick the grid and id field; the selected rows are removed after
		// the switch.
		case BAR_DEL_ENTRY:
			entry = OperationEnum.SPECIAL_RATE.getEntryentity();
			entryId = OperationEnum.SPECIAL_RATE.getEntityId();
			break;
		case BAR_DEL_ENTRY2:
			entry = OperationEnum.SPECIAL_FORMULA.getEntryentity();
			entryId = OperationEnum.SPECIAL_FORMULA.getEntityId();
			break;
		// Enable and disable first save, then reload so the rows carry the ids created by the save
		// before setStatus reads them.
		case BAR_ENABLE:
		case BAR_DISABLE:
			flag = actionSave();
			if (flag) {
				String curTab = ((Tab) this.getControl("tabap")).getCurrentTab();
				OperationEnum curEnum = OperationEnum.getEnumByTab(curTab);
				if (null != curEnum) {
					loadData(curEnum);
				}
				setStatus(BAR_ENABLE.equals(callBackId) ? "1" : "0");
			}
			break;
		}
		if (StringUtils.isNotBlank(entry) && StringUtils.isNotBlank(entryId)) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl(entry);
			int[] rowIndexes = entryGrid.getSelectRows();
			// Removes the grid's currently selected rows from the form only; the database changes
			// on the next save.
			getModel().deleteEntryRows(entry, rowIndexes);
		}
	}

	/**
	 * Moves this page's lock to the given tab, or the current tab when activeTab is empty. Any
	 * held lock is released first; with no model nothing new is requested. The data key is the MD5
	 * of model number plus tab key, so each tab of a model is locked separately.
	 */
	private void releaseAndrequireLock(String activeTab) {
		Long modelId = getModelId();
		String currentTab = ((Tab) this.getControl("tabap")).getCurrentTab();
		if (!StringUtils.isEmpty(activeTab)) {
			currentTab = activeTab;
		}
		String datakey = kd.fi.bcm.fel.common.StringUtils.stringToMD5(MemberReader.findModelNumberById(modelId) + currentTab);
		if (!StringUtils.isEmpty(getPageCache().get(PAGECACHE_LOCKED))) {
			releaseLock();
		}
		if (modelId == 0L) {
			return;
		}
		boolean success = DataMutextHelper.requestMutex(getView(), datakey,
				"bcm_convert_setting", opKey);
		// On success the key is remembered for later checks and release; on failure the cache
		// entry is removed, which turns later save prompts into plain reloads.
		if (success) {
			this.getPageCache().put(PAGECACHE_LOCKED, datakey);
		} else {
			this.getPageCache().remove(PAGECACHE_LOCKED);
		}
		// true为可用,false为不可用
		getView().setEnable(success, LOCKED_KEY);
	}

	/**
	 * Releases the lock named in the page cache, but only when the lock information names the
	 * current user as owner; the cache entry is removed in every case.
	 */
	private void releaseLock() {
		String lockedKey = getPageCache().get(PAGECACHE_LOCKED);
		if (StringUtils.isBlank(lockedKey)) {
			return;
		}
		Map<String, String> lockInfo = DataMutextHelper.getLockInfo(lockedKey,
				"bcm_convert_setting", opKey);
		if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
			// 只释放当前用户的锁
			DataMutextHelper.release(lockedKey, "bcm_convert_setting", opKey);
		}
		this.getPageCache().remove(PAGECACHE_LOCKED);
	}

	/**
	 * The lock is released when the page goes away so the tab does not stay blocked for other
	 * users.
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		releaseLock();
	}
}
