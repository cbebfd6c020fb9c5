/*
 * Runs a dialog card that gathers the basic details of a new report adjustment and hands them back
 * to the parent view. When new data is created, it fills the model, scheme, journal type and
 * catalog from the caller's parameters. It then reserves a code-rule number, builds the
 * business-type and template combos, and calls refresh to show or hide the merge-entity and
 * foreign-currency fields. Later edits to business type or entity run refresh again. The OK button
 * validates through isAllInput, packs the fields into a map, returns it and closes. The page cache
 * carries the code-rule flags from initCodeRuleData to click and beforeClosed, and beforeClosed
 * recycles the reserved number unless click marked it as used.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 
 * 报表调整--- 基本信息卡片
 *
 */
public class RptAdjustBasicInfoPlugin extends AbstractBaseFormPlugin {

	/**
	 * Key of the permission-class basedata field; registerListener sets its filter, and click
	 * returns its primary key under the same key.
	 */
	private static final String PERMISSION_CLASS = "permclass";
	/**
	 * Page-cache key holding "true" or "false" for whether a code rule exists for bcm_rptadjust;
	 * written in initCodeRuleData and read through isUseCodeRule.
	 */
	private static final String IS_USE_CODE_RULE = "isUseCodeRule";
	private static final String IS_ADD_VIEW = "isAddView";
	private static final String IS_MODIFIABLE = "isModifiable";
	/**
	 * Page-cache key for the number generated when the card opens; isAllInput compares the typed
	 * number against it, and beforeClosed recycles it.
	 */
	private static final String SHOW_NUMBER = "showNumber";
	/**
	 * click sets this key to "0" once the number has been submitted, so beforeClosed does not
	 * recycle a number that is now in use.
	 */
	private static final String IS_RECYCLE_RULE_NUMBER = "is_recycle_rule_number";

	@Override
	public void initialize() {
		super.initialize();
		// Registers the entity field as a single-member F7 of type NOLEAF; setSingleF7Filter below
		// then narrows its members.
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		this.asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
		this.initSingleMemberF7(map);
	}
	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit) {
		super.setSingleF7Filter(bdEdit);
		String entity = bdEdit.getDimNumber();
		// Only the entity F7 is restricted: its members must be non-leaf, have no exchange rate,
		// and belong to the scheme the caller passed in.
		if ("entity".equals(entity)) {//只能录入不带率
			QFilter qf = new QFilter("cslscheme", "=", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
			qf.and("isleaf", "=", "0");
			qf.and("isexchangerate", "=","0");
			// A limit of -1 fetches every matching primary key; each key is cast to Long for the
			// filter list.
			List<Long> filterList = QueryServiceHelper.queryPrimaryKeys(bdEdit.getEntity(), qf.toArray(), null, -1).stream().map(p -> ((Long) p)).collect(Collectors.toList());
			// The custom-data map is created when absent, so the puts below cannot fail on a null
			// map.
			if (null == bdEdit.getCustomData())
				bdEdit.setCustomData(new HashMap<>(16));
			//添加只编辑不带率的成员标识
			bdEdit.getCustomData().put("cslschemeisselect", true);
			bdEdit.getCustomData().put("cslscheme", this.getView().getFormShowParameter().getCustomParam("cslscheme"));
			// With no matching members, no "filter" key is added, so the F7 is not narrowed by an
			// id list.
			if (!filterList.isEmpty())
				bdEdit.getCustomData().put("filter", filterList);
		}
	}

	private boolean isOrgTreeType() {
		// The flag comes straight from the caller's custom parameter and is unboxed as it is read.
		return (boolean) this.getView().getFormShowParameter().getCustomParam("isOrgTreeType");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The code rule is set up first, so the number field is filled before the other defaults
		// are applied.
		initCodeRuleData();
		// 从tree 中打开的调整单基本信息卡片
		getModel().setValue("model", this.getFormCustomParam("model"));//模型
		getModel().setValue("cslscheme", this.getFormCustomParam("cslscheme"));
		// The journal type defaults to "1" and the template catalog to 0L when the caller does not
		// supply them.
		getModel().setValue("journaltype", this.getFormCustomParam("journaltype", "1"));//分录类型
		getModel().setValue("templatecatalog", this.getFormCustomParam("caltlogId", 0L));//模板目录
		
		// The business-type combo is built from the model and from whether the selected tree node
		// is a leaf; the items it returns decide which templates are offered.
		List<ComboItem> bussnesstypeComboItemList = AdjustModelUtil.setBusinessType(this.getModel(),
				(ComboEdit) this.getControl("bussnesstype"), this.getModelId(), (boolean)this.getFormCustomParam("selectedNodeIsLeaf"), true, null, false);
		//根据业务类型加载模板下拉列表
		setAdjustTemplateComboEdit(AdjustModelUtil.getBussnesstypesFromCombo(bussnesstypeComboItemList));
		
		// refresh must run after bussnesstype has a value, because both of its steps read it.
		refresh();

	}

	/**
	 * Merge status runs first because it may write the entity field, and refreshMultipleCurrency
	 * then reads entity_id.
	 */
	private void refresh() {
		refreshMergeStatus();
		refreshMultipleCurrency();
		// When this feature is active, the link-create-type field is hidden.
		if(BlackListUtils.hasFeatureInCm("CMLink")){
			this.getView().setVisible(false,new String[]{"linkcreatetype"}); //隐藏分录的联动字段录入类型
		}
	}

	/**
	 * 初始化调整单基础信息单据编码
	 */
	private void initCodeRuleData() {
		CodeRuleInfo codeRuleInfo = CodeRuleUtil.getCodeRuleInfo("bcm_rptadjust");
		// Without a code rule, the cache records false, so click reports that no code rule is used
		// and beforeClosed recycles nothing.
		if (null == codeRuleInfo) {
			getPageCache().put(IS_USE_CODE_RULE, String.valueOf(false));
			return;
		}
		Boolean isAddView = codeRuleInfo.getIsAddView();
		Boolean isModifiable = codeRuleInfo.getIsModifiable();
		// If isAddView is false, the number field is hidden; if it is shown but isModifiable is
		// false, the number is displayed read-only.
		if (!isAddView) {
			this.getView().setVisible(false, new String[] { "number" });
		} else {// 增加时显示
			// 可编辑 true
			if (!isModifiable) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
			}
		}
		// A transient bcm_rptadjust object carries scenario, year, period, org and creation time
		// from the caller so that the batch generator can build a number; it is not saved here.
		DynamicObject adjustDy =BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		adjustDy.set("scenario", this.getFormCustomParam("scenario"));
		adjustDy.set("year", this.getFormCustomParam("year"));
		adjustDy.set("period", this.getFormCustomParam("period"));
		adjustDy.set("belongorg", this.getFormCustomParam("selectedNodeId"));
		adjustDy.set("entity", this.getFormCustomParam("selectedNodeId"));
		adjustDy.set("createtime", TimeServiceHelper.now());
		// Only one object is passed in, so element 0 is its number.
		String showNumber = AdjustOperationHelper
				.batchGetNumbers("bcm_rptadjust", Collections.singletonList(adjustDy)).get(0);
		getModel().setValue("number", showNumber);
		// Caches the flags and the generated number for click, isAllInput and beforeClosed.
		getPageCache().put(IS_USE_CODE_RULE, String.valueOf(true));
		getPageCache().put(SHOW_NUMBER, showNumber);
		getPageCache().put(IS_ADD_VIEW, String.valueOf(isAddView));
		getPageCache().put(IS_MODIFIABLE, String.valueOf(isModifiable));
	}

	/***
	 * 外币刷新
	 */
	private void refreshMultipleCurrency() {
		String bussnesstype = (String) getModel().getValue("bussnesstype");
		boolean isShowMultipleCurrency = true;
		Long mergeid = (Long) getModel().getValue("entity_id");
		// Foreign currency is offered only when the business type is a related-process type, an
		// entity is chosen, and getMultipleCurrency finds at least one currency for that model,
		// entity and type.
		if (!OrgRelaProcessMembPool.isRelaProcess(BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber())
				|| (mergeid == null || mergeid == 0)) {
			isShowMultipleCurrency = false;
		}else{
			if(RptAdjustEntryCopyHelper.getMultipleCurrency(this.getModelId(), mergeid, bussnesstype).size()>0){
				isShowMultipleCurrency = true;
			}else{
				isShowMultipleCurrency = false;
			}
		}
			// When the app check is true, the fields stay hidden; otherwise, when shown,
			// multiplecurrency is forced to "1" and the currency becomes mandatory, defaulting to
			// the entity's currency for the caller's year and period.
			if (!ConfigServiceHelper.isHwApp() && isShowMultipleCurrency) {
				getView().setVisible(Boolean.TRUE, new String[]{"multiplecurrency", "foreigncurrency"});
				getView().setEnable(Boolean.TRUE, new String[]{"multiplecurrency", "foreigncurrency"});
				((BasedataEdit) getControl("foreigncurrency")).setMustInput(true);
				getModel().setValue("multiplecurrency", "1");
				Long yearId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("year").toString());
				Long periodId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("period").toString());
				DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(mergeid, yearId, periodId);
				getModel().setValue("foreigncurrency", defaultCurrency);
			} else {
				// The hidden branch resets multiplecurrency to "0" and clears the currency, so
				// click cannot return a leftover value.
				getView().setVisible(Boolean.FALSE, new String[]{"multiplecurrency", "foreigncurrency"});
				getModel().setValue("multiplecurrency", "0");
				getModel().setValue("foreigncurrency", null);
			}

	}

	/***
	 * 合并节点刷新
	 */
	private void refreshMergeStatus() {
		BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName((String) getModel().getValue("bussnesstype"));
		// The entity field is visible only when the tree is not an org tree and the business type
		// is a related-process type.
		boolean needMerge = !isOrgTreeType() && OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber());
		this.getView().setVisible(needMerge, new String[]{"entity"});
		// For a related-process type, the entity is prefilled from selectedNodeId even while the
		// field is hidden.
		if (OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber())
				&& this.getView().getFormShowParameter().getCustomParams().containsKey("selectedNodeId")) {
			this.getModel().setValue("entity", this.getView().getFormShowParameter().getCustomParam("selectedNodeId"));
		}
	}

	/**
	 * Fills the template combo with a "default" item of value "0", followed by each
	 * bcm_adjusttemplate of the model whose business type is in the set, keyed by id; for example,
	 * templates 101 and 102 give the values "0", "101" and "102".
	 */
	private void setAdjustTemplateComboEdit(Set<String> bussnesstypes) {
		QFilter modelFilter = new QFilter("model", "=", this.getModelId());
		QFilter bussnesstypeFilter = new QFilter("bussnesstype", "in", bussnesstypes);
		DynamicObjectCollection templateArray = QueryServiceHelper.query("bcm_adjusttemplate", "id, name, number",
				new QFilter[] { modelFilter , bussnesstypeFilter});
		List<ComboItem> items = new ArrayList<>(10);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("默认","RptAdjustBasicInfoPlugin_0", "fi-bcm-formplugin", new Object[0])), "0"));
		if (templateArray != null && templateArray.size() > 0) {
			for (DynamicObject template : templateArray) {
				items.add(new ComboItem(new LocaleString(template.getString("name")), template.getString("id")));
			}
		}
		ComboEdit comboEdit = (ComboEdit) this.getControl("template");
		comboEdit.setComboItems(items);
		// Resetting the value to 0 selects the default item; click later reads the value as a
		// string and maps null to 0L.
		getModel().setValue("template", 0);
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A click on btn_ok reaches the click method below.
		addClickListeners("btn_ok");
		BasedataEdit templatecatalog = this.getControl("templatecatalog");
		if (templatecatalog != null) {
			templatecatalog.addBeforeF7SelectListener(this);
		}
		
		BasedataEdit fcurrency = (BasedataEdit) this.getControl("foreigncurrency");
		if (fcurrency != null) {
			fcurrency.addBeforeF7SelectListener(this);
		}
		// 设置权限分类过滤条件
		BasedataEdit permissionClass = getControl(PERMISSION_CLASS);
		if (permissionClass != null) {
			// Limits the permission-class F7 to the classes available for this model.
			PermClassEntityHelper.setPermClassFilter(permissionClass, this.getModelId());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String chooseBaseDataEditName = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if ("templatecatalog".equalsIgnoreCase(chooseBaseDataEditName)) {
			// Caches catalog permissions first, because getPermissionIds below reads them from the
			// page cache.
			PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(this.getModelId()));

			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			QFilter model = new QFilter("model", "in", this.getView().getFormShowParameter().getCustomParam("model"));
			// Catalogs qualify if they are of the adjustment type or sit at the top level with
			// parent id 0, within the caller's model.
			QFilter catalogtype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "")
					.or("parent.id", "=", 0L);
			QFilter finalFilters = model.and(catalogtype);
			// Users with root permission on the model see every matching catalog; everyone else
			// sees only the permitted ids.
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
			if (!isAdmin) {
				Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog",
						"id, parent.id", finalFilters.toArray(), "level");
				Set<Long> ids = PermClassCache.getPermissionIds(getPageCache(), maps.values());
				if (CollectionUtils.isEmpty(ids)) {
					// With no permitted ids, the always-false condition makes the list empty.
					finalFilters.and("1", "=", 0);
				} else {
					finalFilters.and("id", "in", ids);
				}
			}
			// The filter is appended to the list's existing filters rather than replacing them.
			showParameter.getListFilterParameter().getQFilters().add(finalFilters);
		}else if("foreigncurrency".equalsIgnoreCase(chooseBaseDataEditName)){
			// Foreign currency choices are leaf members of the model, minus the five listed
			// numbers, sorted by dseq; setListFilterParameter replaces any earlier list filter.
			QFilter filter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("model"));
			filter.and("isleaf","=",true);
			filter.and("number","<>","EC");
			filter.and("number","<>","DC");
			filter.and("number","<>","PC");
			filter.and("number","<>","OC");
			filter.and("number","<>","CNone");
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter),"dseq"));
		}
	}

	@Override
	public void click(EventObject evt) {
		// All field values are read before validation, so the same values are both checked and
		// returned.
		IDataModel model = getModel();
		String number = (String) model.getValue("number");
		String name = (String) model.getValue("name");
		String journaltype = (String) model.getValue("journaltype");
		String updatecycle = (String) model.getValue("updatecycle");
		String bussnesstype = (String) model.getValue("bussnesstype");
		String balancetype = (String) model.getValue("balancetype");
		String multiplecurrency = (String) model.getValue("multiplecurrency");
		Long foreigncurrency = (Long) model.getValue("foreigncurrency_id");
		Long tmplog = (Long) model.getValue("templatecatalog_id");
		Long mergid = (Long) model.getValue("entity_id");
		String templateId = (String) model.getValue("template");
		String description = (String)model.getValue("description");
		DynamicObject permissionClass = (DynamicObject) model.getValue(PERMISSION_CLASS);
		String foreigncurrencyName = "";
		if (model.getValue("foreigncurrency") != null) {
			foreigncurrencyName = ((DynamicObject) model.getValue("foreigncurrency")).getString("name");
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Long modeId = (Long) formShowParameter.getCustomParam("model");// 模型
		// On failure, isAllInput has already shown a tip, so the dialog simply stays open.
		if (!this.isAllInput(number, name, journaltype, updatecycle, bussnesstype, tmplog, foreigncurrency, mergid)) {
			return;
		}
		Map<String, Object> map = new HashMap<>(16);
		map.put("number", number);
		map.put("name", name);
		map.put("journaltype", journaltype);
		map.put("updatecycle", updatecycle);
		map.put("bussnesstype", bussnesstype);
		map.put("model", modeId);
		BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
		// isRAdj is true only for a known business type that is not a related-process type; a type
		// that cannot be found gives false.
		boolean isRAdj = null != businessTypeEnum && !OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber());

		// The fallback merge unit is the first child of the "Entity" root in the scheme; it is
		// used when the tree is not an org tree, when no entity is chosen, or when isRAdj is true,
		// and the query stops at one key.
		if (!isOrgTreeType() || null == mergid || 0 == mergid || isRAdj) {// 取Entity的第一个成员，不存在则报错
			List<Object> pkids = QueryServiceHelper.queryPrimaryKeys(
					"bcm_entitymembertree", new QFilter[] {
									new QFilter("model", "=", modeId),
									new QFilter("cslscheme", "=", getView().getFormShowParameter().getCustomParam("cslscheme")),
									new QFilter("parent.number", "=", "Entity") }, null,
					1);
			if (pkids == null || pkids.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("当前组织视图下不存在任何可用组织，请维护。",
						"RptAdjustBasicInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
			mergid = (Long)pkids.get(0);
		}
		// isRAdj then overrides that fallback with the selected node; for example, an org tree, a
		// related type and entity 5 keep 5, while a non-related type ends with selectedNodeId.
		if (isRAdj) {//非关联处理的业务类型，合并单位取所选节点
			mergid = (LongUtil.toLong(formShowParameter.getCustomParam("selectedNodeId")));
		}
		map.put("merge", mergid);
		map.put("templatecatalog", tmplog);
		map.put("multiplecurrency", multiplecurrency);
		map.put("foreigncurrency", foreigncurrency);
		map.put("linkcreatetype", getValue("linkcreatetype"));
		map.put("foreigncurrencyName", foreigncurrencyName);
		// A null template becomes 0L; otherwise the combo's string value is parsed as the template
		// id.
		map.put("template", templateId == null?0L:Long.parseLong(templateId));
		map.put("balancetype", balancetype);
		map.put("description", description);
		
		// The code-rule flags and the pre-generated number go to the parent together with the
		// typed number.
		if (isUseCodeRule()) {
			map.put(IS_USE_CODE_RULE,  true);
			map.put("isAddView",  Boolean.valueOf(getPageCache().get(IS_ADD_VIEW)));
			map.put(IS_MODIFIABLE,  Boolean.valueOf(getPageCache().get(IS_MODIFIABLE)));
			map.put(SHOW_NUMBER,  getPageCache().get(SHOW_NUMBER));
			// 编码已被使用，关闭时不再回收
			getPageCache().put(IS_RECYCLE_RULE_NUMBER,"0");
		}else {
			map.put(IS_USE_CODE_RULE, false);
		}
		if (permissionClass !=null) {
			map.put("permclass", permissionClass.getPkValue());
		}
		// The map is returned before close; close triggers beforeClosed, where the "0" mark
		// prevents recycling.
		getView().returnDataToParent(map);
		getView().close();
	}
	
	/**
	 * A missing cache entry counts as not using a code rule.
	 */
	private boolean isUseCodeRule() {
		return null != getPageCache().get(IS_USE_CODE_RULE)
				&& Boolean.parseBoolean(getPageCache().get(IS_USE_CODE_RULE));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = getModel();
		String name = e.getProperty().getName();
		BasedataEdit foreigncurrency;
		switch (name){
			case "bussnesstype":
				// A change of business type re-evaluates both the merge entity and the currency
				// fields.
				refresh();
				break;
			case "multiplecurrency":
				foreigncurrency = (BasedataEdit) this.getControl("foreigncurrency");
				// The default currency comes from selectedNodeId in the parent view's cache, not
				// from the entity field; if year, period or node is missing, the currency stays
				// empty while still being required.
				if ("1".equals(model.getValue("multiplecurrency"))) {
					getView().setVisible(Boolean.TRUE, new String[]{"foreigncurrency"});
					foreigncurrency.setMustInput(true);
					Object yearObj = this.getView().getFormShowParameter().getCustomParam("year");
					Object periodObj = this.getView().getFormShowParameter().getCustomParam("period");
					String selectedOrgId = this.getView().getParentView().getPageCache().get("selectedNodeId");
					if(yearObj!=null && periodObj!=null && selectedOrgId != null) {
						DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.valueOf(Long.parseLong(selectedOrgId)),
								Long.valueOf(Long.parseLong(yearObj.toString())),
								Long.valueOf(Long.parseLong(periodObj.toString())));
						model.setValue("foreigncurrency", defaultCurrency);
					}
				} else {
					// Turning multi-currency off clears both the value and the requirement, so
					// isAllInput no longer asks for a currency.
					getView().setVisible(Boolean.FALSE, new String[]{"foreigncurrency"});
					foreigncurrency.setMustInput(false);
					model.setValue("foreigncurrency", null);
				}
				break;
			case "entity":
				// An entity change runs refresh, which may overwrite multiplecurrency and
				// foreigncurrency.
				refresh();
				break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "loadInfoByTemplate":
			if (evt.getReturnData() != null) {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
				// Only the first selected row is used, and its primary key becomes the chosen
				// template.
				Object templateId = selectedRows.get(0).getPrimaryKeyValue();
				this.getModel().setValue("template", templateId);
			}
			break;
		}
	}

	private void setDefaultValueByTemplateId(long templateId) {
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjusttemplate",
				"id,bussnesstype,number,name,journaltype,spreaddim", new QFilter[] { new QFilter("id", "=", templateId)});
		String journalType = template.getString("journaltype");
		String bussnessType = template.getString("bussnesstype");
				getModel().setValue("journaltype", journalType);
				getModel().setValue("bussnesstype", bussnessType);
	}

	private boolean isAllInput(String number, String name, String journaltype, String updatecycle,
			String bussnesstype, Long tmplog, Long foreigncurrency, Long mergid) {
		// Checks run in a fixed order; the first failure shows its own tip and returns false, so
		// only one message appears at a time.
		if (number == null || number.length() < 1) {
			getView().showTipNotification(ResManager.loadKDString("编码不能为空。","RptAdjustBasicInfoPlugin_2", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// The format check runs only once the number is known to be non-empty.
		if(!BCMNumberRule.checkNumber(number)){
			getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","RptAdjustBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (name == null || name.length() < 1) {
			getView().showTipNotification(ResManager.loadKDString("名称不能为空。","RptAdjustBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (journaltype == null || journaltype.length() < 1) {
			getView().showTipNotification(ResManager.loadKDString("分录类型不能为空。","RptAdjustBasicInfoPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (updatecycle == null || updatecycle.length() < 1) {
			getView().showTipNotification(ResManager.loadKDString("更新周期不能为空。","RptAdjustBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (bussnesstype == null || bussnesstype.length() < 1) {
			getView().showTipNotification(ResManager.loadKDString("业务类型不能为空。","RptAdjustBasicInfoPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return false;
		}

		// The foreign currency is required only when multiplecurrency is "1", and a null or 0 id
		// is rejected.
		if ("1".equals(getModel().getValue("multiplecurrency"))) {
			if (foreigncurrency == null || foreigncurrency == 0) {
				getView().showTipNotification(ResManager.loadKDString("外币不能为空。","RptAdjustBasicInfoPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		BusinessTypeEnum businessTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
		// A merge node is required only for an org tree combined with a related-process business
		// type.
		if (isOrgTreeType() && OrgRelaProcessMembPool.isRelaProcess(businessTypeEnum.getProcessNumber()) && (mergid == null || mergid == 0)) {
			getView().showTipNotification(ResManager.loadKDString("合并节点不能为空。","RptAdjustBasicInfoPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		//编码不能重复校验
		String showNumber = getPageCache().get(SHOW_NUMBER);
		// Uniqueness is queried only when the typed number differs from the generated one; with no
		// code rule the cached number is null, so no query runs.
		if (null != showNumber && !StringUtil.equals(showNumber, number)) {
			// The number is checked for existence within the caller's model, year, scenario and
			// period.
			Object modelId = getView().getFormShowParameter().getCustomParam("model");
			Object yearId = getView().getFormShowParameter().getCustomParam("year");
			Object scenarioId = getView().getFormShowParameter().getCustomParam("scenario");
			Object periodId = getView().getFormShowParameter().getCustomParam("period");

			if (AdjustmentServiceHelper.newAdjustNumberIsExist(modelId, yearId, scenarioId, periodId, number)) {
				getView().showTipNotification(ResManager.loadKDString("编码已存在。","RptAdjustBasicInfoPlugin_9", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			
		} 
		
		return true;
	}
	
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e); 
        // Nothing is recycled when there is no code rule or when click has already submitted the
        // number.
        if (!isUseCodeRule() ||"0".equals(getPageCache().get(IS_RECYCLE_RULE_NUMBER))) {
            return;
        }
		String showNumber = getPageCache().get(SHOW_NUMBER);
		// An empty cached number is skipped, so only a number that was actually reserved goes back
		// to the code rule.
		if (!StringUtils.isEmpty(showNumber)) {
			CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust", showNumber);
		}
    }



}
