/*
 * Shows the business rules of the selected model in a list and lets the user open one for editing.
 * Before each page of rows is packaged, it looks up the process members allocated to those rules
 * and stores a map from rule id to comma-joined process numbers in the page cache. The package
 * listener then reads that map to fill the "alloprocessname" column cell by cell. The list filter
 * is rebuilt from the model field and the search box whenever either changes. The "donothing"
 * operation checks permission, opens the rule in a tab and writes an operation log.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * List plugin that also acts as the search box's enter listener and the model field's F7 listener;
 * both are wired up in registerListener.
 */
public class BizRuleRetrievalPlugin extends AbstractBaseListPlugin
		implements IRefreshList, SearchEnterListener, BeforeF7SelectListener {
	/**
	 * 模型标识
	 */
	private static final String KEY_BASEDATAFIELD1 = "model";

	/**
	 * 查询
	 */
	private static final String SEARCH = "search";

	/**
	 * 列表标识
	 */
	private static final String KEY_BILLLISTAP = "billlistap";

	/**
	 * 业务规则id 与过程编码map的缓存key
	 */
	private static final String PROCESS_MAP = "process_map";

	/**
	 * 查看
	 */
	private static String getOperationView() {
		return ResManager.loadKDString("查看", "BizRuleRetrievalPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * 成功
	 */
	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "BizRuleRetrievalPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void initialize() {
		// Registers two listeners that must run in order for each page: the before-package one
		// builds and caches the rule-to-process map, and the per-column one reads it back.
		BillList billList = this.getView().getControl(KEY_BILLLISTAP);
		billList.addBeforePackageDataListener(new BeforePackageDataListener() {
			@Override
			public void beforePackageData(BeforePackageDataEvent beforePackageDataEvent) {
				final DynamicObjectCollection pageData = beforePackageDataEvent.getPageData();
				// 清除缓存
				getPageCache().remove(PROCESS_MAP);
				if (!pageData.isEmpty()) {
					final long modelId = getModelId();
					final String modelNum = MemberReader.findModelNumberById(modelId);
					// 获取过程维度id
					Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Process");
					// Only the rules on the current page are queried, so the map never holds more
					// rows than one page.
					List<Object> ids = pageData.stream().map(DataEntityBase::getPkValue)
							.collect(Collectors.toList());
					// 查询业务规则分步的过程
					QFilter filtes = new QFilter("bizrule", "in", ids);
					filtes.and(new QFilter("dimension", "=", dimensionId));
					DynamicObjectCollection collections = QueryServiceHelper.query("bcm_bizrulealloprocess",
							"member,bizrule", new QFilter[]{filtes});
					// A multimap is used because one rule can be allocated to several process
					// members; a rule with no rows gets an empty list and maps to an empty string.
					ArrayListMultimap<Object, Long> bizProcessMap = ArrayListMultimap.create();
					collections.forEach(dyn -> bizProcessMap.put(dyn.get("bizrule"), dyn.getLong("member")));
					Map<String, String> processMap = new HashMap<>(16);
					// 按业务规则拼接过程编码
					for (DynamicObject data : pageData) {
						List<Long> processes = bizProcessMap.get(data.getPkValue());
						StringJoiner sj = new StringJoiner(",");
						for (Long process : processes) {
							IDNumberTreeNode processMemberById = MemberReader.findProcessMemberById(modelNum, process);
							// An unknown member id adds an empty entry rather than being skipped,
							// so members A, unknown, B join to "A,,B".
							String number = processMemberById == IDNumberTreeNode.NotFoundTreeNode ? ""
									: processMemberById.getNumber();
							sj.add(number);
						}
						// Keys are the primary key's string form because the lookup at packaging
						// time also uses toString on the row's key.
						processMap.put(data.getPkValue().toString(), sj.toString());
					}
					getPageCache().put(PROCESS_MAP, toByteSerialized(processMap));
				}
			}
		});
		billList.addPackageDataListener(packageDataEvent -> {
			final String key = ((ColumnDesc) packageDataEvent.getSource()).getKey();
			if ("alloprocessname".equals(key)) {
				// ThreadCache keeps the deserialized map under PROCESS_MAP for the current thread,
				// so cells after the first reuse it instead of reading the page cache again; an
				// empty or absent cache value gives an empty map.
				Map<String, String> res = ThreadCache.get(PROCESS_MAP, () -> {
					String pageCache = getPageCache().get(PROCESS_MAP);
					Map<String, String> map = new HashMap<>(16);
					if (StringUtils.isNotEmpty(pageCache)) {
						map = deSerializedBytes(pageCache);
					}
					return map;
				});
				// A row missing from the map yields null, which becomes the cell's format value.
				final String processName = res.get(packageDataEvent.getRowData().getPkValue().toString());
				packageDataEvent.setFormatValue(processName);
			}
		});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();

		if (SEARCH.equals(itemKey)) {
			refreshList();
		}

	}

	@Override
	public void refreshList() {
		BillList billList = this.getControl(KEY_BILLLISTAP);
		FilterParameter fp = new FilterParameter();
		final long modelId = getModelId();
		// The model condition is always applied; when modelId is 0 only that condition is used,
		// and the deletestatus and search conditions are left out.
		QFilter filter = new QFilter(KEY_BASEDATAFIELD1, "=", modelId);
		if (modelId != 0) {
			filter.and("deletestatus", "=", false);
			Search search = getView().getControl("searchap");
			String searchKey = search.getSearchKey();
			if (StringUtils.isNotEmpty(searchKey)) {
				// The search text is wrapped in % on both sides, so it matches anywhere inside the
				// "debug" field.
				filter.and(new QFilter("debug", "like", "%" + searchKey + "%"));
			}
		}
		fp.setFilter(filter);
		billList.setFilterParameter(fp);
		billList.refresh();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		final long modelId = getModelId();
		// The model field is filled from getModelId before the first refresh so the list opens
		// filtered to that model.
		this.getModel().setValue(KEY_BASEDATAFIELD1, modelId);
		// 刷新列表
		refreshList();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		// Only the model field's own F7 is handled; any other source, an empty model sign or a
		// missing model control returns without changing the lookup.
		if (!(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign()))
				|| !StringUtils.isNotEmpty(this.getModelSign()) || this.getControl(this.getModelSign()) == null) {
			return;
		}

		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

		// 获取模型基础资料控件的过滤条件
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl(this.getModelSign())).getQFilters();
		// The model control's filters are extended in place when present, and a new list is used
		// only when it returns null.
		if (qFilterList == null) {
			qFilterList = new ArrayList<QFilter>();
		}
		// 超级
		QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
		ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
		// 权限
		QFilter haspermid = new QFilter("id", "in",
				BcmFunPermissionHelper.getEffectiveByPermModel("bcm_bizrulelist", applicationTypeEnum));
		// 角色
		QFilter perRoleids = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(
				Long.parseLong(RequestContext.get().getUserId()), "bcm_model", applicationTypeEnum,
				"bcm_bizrulelist", "47150e89000000ac"));

		// A model is offered if it is in any one of the three id sets; the application filter
		// added next is a separate list entry, so it must also hold.
		qFilterList.add(superid.or(haspermid).or(perRoleids));

		qFilterList.add(ModelUtil.getModelQfilterByApp(this.getView()));
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
	}

	@Override
	public String getModelSign() {
		return KEY_BASEDATAFIELD1;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (KEY_BASEDATAFIELD1.equals(name)) {
			// 清除查询条件
			Search search = this.getView().getControl("searchap");
			// The search key is cleared before refreshing so text typed for the old model does not
			// filter the new model's list.
			search.setSearchKey("");
			refreshList();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		final String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("donothing".equals(operateKey)) {
			BillList billList = this.getControl(KEY_BILLLISTAP);
			// The rule opened is the list's current selected row; its id also loads the rule
			// record below.
			final Object ruleId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			Object modelid = this.getModelId();
			int is = BcmBasePluginUtil.checkPermission(this.getUserId(), Long.parseLong(modelid.toString()),
					AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), "bcm_bizrulelist",
					"4715a0df000000ac");
			DynamicObject single = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_bizruleentity");
			boolean iscommon = single.getBoolean("iscommon");
			// The user passes when checkPermission returns 1 or when they have root permission on
			// the model; otherwise the operation stops here, before the editor opens or a log is
			// written.
			if (is != 1 && !MemberPermHelper.ifUserHasRootPermByModel(getUserId(), modelid.toString())) {
				throw new KDBizException(
						ResManager.loadKDString("您没有此操作权限！", "BizRuleRetrievalPlugin_4", "fi-bcm-formplugin", new Object[0]));
			}

			// The log entry is written only after the editor has been opened or activated.
			this.editBizRule(ruleId.toString(), single.getString("name"), iscommon, single.getString("type"));
			// 操作日志
			writeOperationLog(getOperationView(), single.getString("number"), single.getString("name"),
					getOperationStstusSuccess());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Search search = this.getView().getControl("searchap");
		// Without these two registrations, search and beforeF7Select would never be called.
		search.addEnterListener(this);

		BasedataEdit fieldEdit = this.getView().getControl(KEY_BASEDATAFIELD1);
		fieldEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		getModel();
		String searchKey = searchEnterEvent.getText();

		searchEnterEvent.setText(searchKey);
		UserSelectUtil.getF7SelectId(getView(), KEY_BASEDATAFIELD1);

		// refreshList reads the search key from the "searchap" control itself, not from the event
		// text.
		refreshList();
	}

	/**
	 * 打开业务规则
	 *
	 * @param bizRuleId
	 * @param bizRuleName
	 */
	private void editBizRule(String bizRuleId, String bizRuleName, Boolean iscommon, String type) {
		Map<String, Object> openParameter = new HashMap<>(16);
		// Rules of the CONFIG type open in the config form; every other type opens in the standard
		// rule form.
		if (BizRuleTypeEnum.CONFIG.getType().equals(type)) {
			openParameter.put("formId", "bcm_bizruleentityconfig");
		} else {
			openParameter.put("formId", "bcm_bizruleentity");
		}
		openParameter.put("pkId", bizRuleId);
		openParameter.put("listPageID", this.getView().getPageId());
		if (iscommon) {
			// Common rules get nodeId "-1"; other rules carry no nodeId.
			openParameter.put("nodeId", "-1");
		}
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();

		// The page id joins this list's page id and the rule id, for example list page "abc" and
		// rule 42 give "abc42", so opening the same rule twice reaches the same tab.
		String pageId = this.getView().getPageId() + bizRuleId;
		// If the main view already holds that page, it is activated and pushed to the client
		// instead of opening a second tab.
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);

		} else {
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			showParameter.setPageId(pageId);
			showParameter.setStatus(OperationStatus.EDIT);

			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 页签标识
			showParameter.getOpenStyle().setTargetKey("_submaintab_");
			showParameter.setCaption(String
					.format(ResManager.loadKDString("业务规则-%s", "BizRuleRetrievalPlugin_5", "fi-bcm-formplugin", new Object[0]), bizRuleName));
			// When the opened form closes, this plugin is called back with the action id
			// "bcm_bizruleentity".
			CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
			showParameter.setCloseCallBack(closeCallBack);

			// With no parent view the form is shown from this view; otherwise it is shown through
			// the parent, whose actions must then be sent so the client receives them.
			if (ObjectUtils.isEmpty(parentView)) {
				getView().showForm(showParameter);
			} else {
				// 打开子页面
				parentView.showForm(showParameter);
				this.getView().sendFormAction(parentView);
			}
		}
	}

}
