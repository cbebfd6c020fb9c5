package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener,
		TreeNodeClickListener, IRefreshList, MainPage{
	private String description;
	private String permEntity;
	/**
	 * Toolbar keys that check the period status of all selected rows' organizations instead of the
	 * single selected entity.
	 */
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList("baritemap_ok",
	                                                                    "baritemap_cancel",
	                                                                    "baritemap_submit",
	                                                                    "baritemap_return",
	                                                                    "btn_delete",
																		"baritemap_checkup");
	private void getDeleteDistributionReportList(HashMap<String, Long> F7idMap, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> org_curr,
			boolean isEcCurrency, Map<Long, Long> groupId2FirVerTmpId, Set<Long> selecttemplateidList, Set<Long> selectentityidSet, DynamicObjectCollection reportColls, List<DynamicObject> reportList) {
		String currentTab = getPageCache().get("tabSelected");
		for (DynamicObject reportObject : reportColls) {
			long entityId = reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject));

			// On the entity tab, reports are matched by entity id; on any other tab, by template.
			if ("tabpageap_entity".equals(currentTab) ? !selectentityidSet.contains(entityId)
					: !selecttemplateidList.contains(reportObject.get(getDTProperty("bcm_reportentity", "template", reportObject)))) {
				continue;
			}

			// localcurrency special
			if (isEcCurrency) {
				DynamicObject curDyo = org_curr.get(entityId);
				if (curDyo == null || curDyo.getLong("id") != reportObject.getLong(getDTProperty("bcm_reportentity", "currency", reportObject))) {
					continue;
				}
			}

			DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
			reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());
			reportListObject.set("template", reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));
			// F7idMap is fetched again for each report. If it is null, the model, scenario, year,
			// period and currency fields stay unset.
			F7idMap = getF7id(F7idMap);
			if (F7idMap != null) {
				reportListObject.set("model", F7idMap.get("modelf7id"));
				reportListObject.set("scene", F7idMap.get("scenariof7id"));
				reportListObject.set("fyear", F7idMap.get("yearf7id"));
				reportListObject.set("period", F7idMap.get("periodf7id"));
				reportListObject.set("currency", F7idMap.get("currencyf7id"));
			}
			reportListObject.set("report", reportObject.getLong(this.getDTProperty("bcm_reportentity", "id", reportObject)));
			reportListObject.set("entity", entityId);
			reportListObject.set("reportstatus", reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));
			reportListObject.set("modifier", reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
			reportListObject.set("modifytime", reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));
			// The lookup by template group may give null when the group has no entry in
			// groupId2FirVerTmpId.
			buildChkStatus(F7idMap, statusMap, org_curr, isEcCurrency, groupId2FirVerTmpId.get(reportObject.getLong("template.group")), reportListObject);
			reportList.add(reportListObject);
		}
	}
	private void doRefreshBillList(QFilter filter) {
		// refresh前清空选中行
		BillList billList = (BillList) (this.getView().getControl("billlistap"));
		billList.clearSelection();
		// Clearing the selection in the control and the cached PKS together keeps the cache from
		// pointing at rows that are no longer selected.
		getPageCache().put("PKS", null);
		List<String> checkBoxStatus = getCheckboxStatus();
		// and() adds to the caller's filter object itself, so the status restriction also stays on
		// the caller's filter.
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		billList.setFilter(filter);
		billList.setOrderBy(getListEntryOrderBy());
		billList.refresh();
		// Copy is disabled because the refresh has just cleared the selection.
		this.getView().setEnable(Boolean.FALSE, new String[] { "baritemap_copy" });
		TaskReportHelper.refreshUserTaskTree(isTabUserTask(), this.getPageCache());
	}
	protected boolean isSelectEntityTab() {
		return "tabpageap_entity".equals(getPageCache().get("tabSelected"));
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e){
		// The report list rows are deleted before the base class handles closing.
		this.doDeleteReportList();
		super.beforeClosed(e);
	}
	@Override
	@SDKMark(description="")
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		// The selected primary keys are cached before any check can return early, so the cached
		// PKS always match this click, even when the action is then blocked.
		getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		// Exit and refresh are the only actions that skip the model check.
		if (!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey)) {
			this.checkmodel();
		}
		// Keys in orgUseList_ItemKeys check the data period of every selected row's organization.
		// Other keys check only the one selected entity, and only for the keys listed in
		// checkPeriodOpen. Both checks apply only when model parameter CM012 is on.
		if (orgUseList_ItemKeys.contains(itemKey)) {
			if (this.checkBillListOrgPeriodStatus()) {
				return;
			}
		} else if (this.checkPeriodOpen(itemKey)) {
			return;
		}
		switch (itemKey) {
		case "btn_datacollect": // 数据归集
			this.dataCollect(PKS);
			break;
		case "btn_start_rpa":
			startRpa();
			break;
		case "btn_rpa_log":
			rpaLog();
			break;
		case "baritemap_viewdes":
			break;
		case "baritemap_refresh":
			itemclick_refresh();
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_convert":
		case "btn_report_calculate":
		case "btn_stagecommit":
		case "btn_stageback":
			actionReportByMerge(itemKey);
			break;
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		case "baritemap_report":
			actionResult();
			break;
		case "baritemap_checkup":
			DynamicObject[] selectTemplate = (DynamicObject[]) getSelectTemplates(this.checkSelected());
			if (selectTemplate == null || selectTemplate.length == 0) {
				return;
			}
			this.actionCheckUp();
			break;
		case "commitall":
			DynamicObject[] arr = getSelectTemplates(true);
			if (ArrayUtils.isEmpty(arr)) {
				return;
			}
			// commitall only caches the selected templates as JSON; nothing else is run here.
			getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
			break;
		case "btn_batchprint":
		case "btn_batchexport":
			showMultiBatchExportView(itemKey);
			break;
		case "btn_olapdataimport":
			this.openOlapDataImportDataPage();
			break;
		case "baritemap1":
			openMultiPeriodReport();
			break;
		case "btn_rpadataimport": {
			// Clears the distribution map, the tree caches and llist before the import page opens.
			getPageCache().remove("distributemap");
			String currentTab = getPageCache().get("tabSelected");
			this.refreshCommonDim();
			// With no tab recorded yet, the entity tab is used.
			this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
			this.refreshTree(null);
			this.getPageCache().remove("llist");
			openRpaDataImport();
			break;
		}
		case "btn_openexcel":
			DynamicObject[] selectTemplates = (DynamicObject[]) getSelectTemplates(this.checkSelected());
			if (selectTemplates == null || selectTemplates.length == 0) {
				return;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。", "ReportListPlugin_90",
					"fi-bcm-formplugin", new Object[0]));
			List<Long> selectTemplateIds = Arrays.stream(selectTemplates)
					.map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
			JSONObject reportObject = getEPMReportObject(selectTemplateIds);
			String epmUrl = EPMUtils.getEPMUrl(this.getApplicationType().index, this.getModelId(), reportObject);
			this.getView().download(epmUrl);
			break;
		case "btn_elicit_data":
			this.getView().invokeOperation("exportlist");
			break;
		case "cycletable_view":
		case "template_view":
			if ("cycletable_view".equals(itemKey)) {
				getView().setVisible(false, new String[] {"baritemap_checkup","btn_delete","btn_convert","btn_copyhis",
						"importandexport","onekeymerge","btn_batchprint","btn_batchexport","baritemap1",
						"btn_openexcel","initperiodlist","btn_datacollect","screenlist"});
				getView().setVisible(true, new String[] {"template_view"});
				getView().setVisible(false, new String[] {"cycletable_view"});
				PermClassCache.removePermissionCache(getPageCache(),"bcm_templatecatalog");
				clearScreenlist();
			}else {
				PermClassCache.removePermissionCache(getPageCache(),"bcm_cycletable");
				getView().setVisible(false, new String[] {"template_view"});
				getView().setVisible(true, new String[] {"cycletable_view"});
				getView().setVisible(true, new String[] {"baritemap_checkup","btn_delete","btn_convert","btn_copyhis",
						"importandexport","onekeymerge","btn_batchprint","btn_batchexport","baritemap1",
						"btn_openexcel","initperiodlist","btn_datacollect","screenlist"});
			}
			// Runs after the view switch has re-shown the edit buttons, so report-query pages end
			// up view-only in both views.
			if(isFromReportQuery()) {
				//前期报表查询只有查看的权限
				getView().setVisible(false, new String[] {"btn_rpadataimport","btn_copyhis",
						"btn_report_merge","baritemap_ok","baritemap_cancel","baritemap_submit",
						"baritemap_return","btn_delete","btn_convert","initperiodlist","btn_datacollect"});
			}
			// 切换循环表视图标记
			getPageCache().put("is_cycletables_view_key", Boolean.toString(!isCycleTablesView()));
			PermClassCache.removePermissionCache(getPageCache(),"bcm_templateentity");
			boolean flag = isCycleTablesView();
			String currentTab = getPageCache().get("tabSelected");
			if(flag) {
				getView().setVisible(true, new String[] {"tabpageap_cycletables"});
				getView().setVisible(false, new String[] {"tabpageap_template"});
			}else {
				getView().setVisible(true, new String[] {"tabpageap_template"});
				getView().setVisible(false, new String[] {"tabpageap_cycletables"});
			}
			boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
			if(isNoEntityTab && !isTabUserTask()) {
				// isnotips is set only while the tab is switched in code. It is removed after the
				// list refresh, and only on the same non-entity-tab path.
				getPageCache().put("isnotips", "true");
				Tab tab = getControl("tabap");
				tab.selectTab(flag ? "tabpageap_cycletables":"tabpageap_template");
				tab.activeTab(flag ? "tabpageap_cycletables":"tabpageap_template");
			}
			AbstractTreeNode<Object> treeNode = this.buildTreeCache(flag ? "tabpageap_cycletables":"tabpageap_template");
			if(treeNode != null) {
				this.cacheTabInfo(treeNode,flag ? "tabpageap_cycletables":"tabpageap_template");
			}
			if ("tabpageap_entity".equals(currentTab)) {
				this.refreshTabInfo(currentTab);
			}
			this.refreshTree(this.getModelId());
			this.refreshBillList(this.getF7id(null));
			if(isNoEntityTab) {
				getPageCache().remove("isnotips");
			}
			break;
		case "initperiodlist":
			openPeriodList();
			break;
		case "btn_report_merge":
			// The merge-control permission is checked only under the CM application type.
			if (this.isCM()) {
				this.doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
			}
			showMergeParma();
			break;
		case "btn_floating_area_defaults":
			this.showFloatingAreaDefaultsView();
			break;
		case "btn_statusreport":
			this.showStatusReport();
			break;
		case "btn_saveversion":
			FormShowParameter formShowParameter = new FormShowParameter();
			// 判断所选的表样是否有编制记录
			DynamicObject[] seltemp = (DynamicObject[]) this.getSelectTemplates(true);
			if (seltemp == null) {
				return;
			}
			// allMatch is true for an empty array, so an empty selection also reaches the "no
			// compile record" exception.
			Boolean hasRecord = Arrays.stream(seltemp)
					.allMatch(t -> ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")));
			if (hasRecord) {
				throw new KDBizException(
						ResManager.loadKDString("所选报表无编制记录，无法保存为版本", "CslReportProcessPlugin_300",
								"fi-bcm-formplugin", new Object[] {}));
			}
			// A single template gets the template-data caption; several templates get the
			// compile-record caption.
			if (seltemp == null || seltemp.length != 1) {
				formShowParameter.setCaption(ResManager.loadKDString("编制记录保存版本", "CslReportProcessPlugin_299",
						"fi-bcm-formplugin", new Object[] {}));
			} else {
				formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297",
						"fi-bcm-formplugin", new Object[] {}));
			}
			formShowParameter.setFormId("bcm_reportversion_multi");
			ReportListContextProvider provider = new ReportListContextProvider(this, false);
			ReportListContext context = provider.getReportListContext(this);
			formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion_multi"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			break;
		case "baritemap_submit":
			if (this.actionCommitOrSendback(coll, PKS, "commit_callback"))
				break;
		case "baritemap_return":
			if (this.actionCommitOrSendback(coll, PKS, "sendback_callback"))
				break;
		// Also reached when actionCommitOrSendback returns false in the baritemap_return case,
		// because that case has no unconditional break.
		default:
			this.dealLogMessage();
			this.templatesStatusClickEvent(itemKey,null);
			break;
		}
	}
	private boolean checkPeriodOpen(String itemKey) {
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")) {
			List<String> itemKeys = Lists.newArrayList("baritemap_ok", 
					"baritemap_cancel", 
					"baritemap_submit", 
					"baritemap_return",
					"baritemap_checkup", 
					"btn_delete", 
					"btn_convert", 
					"btn_ybcarried", 
					"btn_copyhis", 
					"onekeymerge", 
					"baritemap_copy",
					"btn_report_merge",
					"btn_report_calculate",
					"btn_stagecommit",
					"btn_stageback");
			if (itemKeys.contains(itemKey)) {
				DynamicObject orgObject = getSelectedEntity();
				// With no selected entity the action is blocked without any message.
				if (orgObject == null) {
					return true;
				}
				String orgNumber = orgObject.getString("number");
				long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
				long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
				long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
				if (!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}
	private boolean checkBillListOrgPeriodStatus() {
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")) {
			return false;
		}
		Set<String> openOrgs = getBillListOrgPeriodStatus();
		// The action is blocked only when none of the selected organizations has an open data
		// period. One open organization is enough to go on.
		if (openOrgs.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private Set<String> getBillListOrgPeriodStatus() {
		// The result is kept in ThreadCache under a fixed key, so later calls that share that
		// cache reuse the first set even if the selection has changed.
		return (Set<String>) ThreadCache.get("getBillListOrgPeriodStatus", () -> {
			DynamicObjectCollection rptLists = this.getBilllistSelectRows();
			Set<String> orgNums = rptLists.stream().map((r) -> r.getString("entity.number"))
					.collect(Collectors.toSet());
			long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			Set<String> openOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgNums, scenarioid,
					yearid, periodid, "datastatus");
			return openOrgs;
		});
	}

	private DynamicObjectCollection getBilllistSelectRows() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		List<Object> pks = new ArrayList<>(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			pks.add(row.getPrimaryKeyValue());
		}
		DynamicObjectCollection rptLists = ReportServiceHelper.getListDataMap(pks);
		return rptLists;
	}
	
	/**
	 * An entity set through setPermEntity overrides the id passed in; while it is null, the
	 * caller's id is used.
	 */
	@Override
	public String getPermEntity(String entityId) {
		if (this.permEntity == null) {
			return entityId;
		}
		return this.permEntity;
	}
	
	@Override
	public void checkPerm(String opkey) {
		if ("btn_batchexport".equals(opkey)) {
			// The first check runs against the view's own entity. If it fails, report list and
			// report search grant the permission for each other. If the second check also fails,
			// its exception propagates. For other entities the same check simply runs again.
			try {
				this.setPermEntity(this.getView().getEntityId());
				super.checkPerm(opkey);
			} catch (KDBizException e) {
				if ("bcm_report_list".equals(this.getView().getEntityId())) {
					this.setPermEntity("bcm_report_search");
				} else if ("bcm_report_search".equals(this.getView().getEntityId())) {
					this.setPermEntity("bcm_report_list");
				}
				super.checkPerm(opkey);
			} finally {
				// Always restores the view's entity, so the swapped entity never outlives this
				// call.
				this.setPermEntity(this.getView().getEntityId());
			}
		} else
			super.checkPerm(opkey);
	}
	
	public String getPermEntity() {
		return this.permEntity;
	}
	
	public void setPermEntity(String permEntity) {
		this.permEntity = permEntity;
	}
	
	public void itemclick_refresh() {
		this.getPageCache().remove("distributemap");
		String currentTab = getPageCache().get("tabSelected");
		// The refresh flag is set only when a tab other than the entity tab is recorded.
		if(StringUtils.isNotEmpty(currentTab) && !"tabpageap_entity".equals(currentTab)) {
			ThreadCache.put("itemclick_refresh", true);
		}
		this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
		this.refreshTree(null);
		this.getPageCache().remove("llist");
		this.refreshBillList(this.getF7id(null));
    }


	private void showMergeParma() {
		// The parameter form opens only when checkSelected returns true; otherwise nothing is
		// shown.
		if (this.checkSelected()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_choosemergepparam");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
			getView().showForm(showParameter);
		}
	}

}
