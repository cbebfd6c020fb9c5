package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.FormShowUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener{

	/**
	 * Keys in this list run even when the tree root is selected. Every other toolbar key needs an
	 * organisation node selected first.
	 */
	private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod",
			"bar_invrelation", "set_invrelation", "btn_relationlog", "btn_exit");	
	/**
	 * Both exports in btn_export share this field, so it is reassigned before each export call.
	 */
	private String logDesc = "";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if (!ORG_AGNOSTIC_WHITE_LIST.contains(itemKey) && selectedIsRoot()) {
			getView().showErrorNotification(
					ResManager.loadKDString("请选择组织！", "InvRelationSearchPlugin_115", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		if ("btn_save".equals(itemKey)) {
			if (!focusNodeWritePerm() || !checksNodePeriodOpen()) {
				return;
			}
			// A true result means the merge data source may not be changed. The merge entry is
			// reloaded from storage to discard the edits before the tip is shown.
			if (validatorMergeData()) {
				getModel().deleteEntryData("mergeentry");
				loadMergeData();
				getView().showTipNotification(
						ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Both validations run before either result is checked, so dynamic and static messages
			// appear together in one list.
			List<String> validateDynamicRs = validateDynamicStockRadio();
			List<String> validateStaticRs = validateStaticStockRadio();
			if(!validateDynamicRs.isEmpty() || !validateStaticRs.isEmpty()) {
				List<String> validateMsg = new ArrayList<>(validateDynamicRs);
				validateMsg.addAll(validateStaticRs);
				showValidateMsg(getView(), validateMsg);
				return;
			}
			
			// A true result means the save is blocked.
			if (validateMergeStruct()) {
				return;
			}

			saveOp();

		} else if ("btn_refresh".equals(itemKey)) {
			// With unsaved edits the refresh continues only through the "refreshPage" confirm
			// callback.
			if (getDataChanged()) {
				String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]);
				getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
			} else {
				refreshPage();
			}

		} else if ("btn_recalculate".equals(itemKey)) {
			String selectedNodeId = getPageCache().get("nodeSelected");
			if (null == selectedNodeId || StringUtils.isEmpty(selectedNodeId)) {
				getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			AbstractTreeNode treemodel = (AbstractTreeNode) TreeModel
					.toTreeModel(getPageCache(), "cache_treeentity").getRoot();
			// The tree root is not an organisation, so recalculation is refused there, the same as
			// with no selection.
			if (treemodel.getId().equals(selectedNodeId)){
				getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if(!InvRelationTypeHelper.haveUsingStaticRlt(this.getModelId())){
				getView().showTipNotification(ResManager.loadKDString("股权查询参数配置：预置持股类型或自定义持股类型不能全为空，至少选择一项。", "InvRelationSearchPlugin_61", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			
			String pageId = "bcm_recalculateform";
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(pageId);
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculateform"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			FormShowUtil.openDynamicPage(getView(), pageId, null, new CloseCallBack(this, "bcm_recalculateform"));
			
		} else if ("btn_mergemethod".equals(itemKey)) {
			if(null == this.getModel().getValue("model")) {
				getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> paramMap=new HashMap<>();
			paramMap.put("model", this.getModelId());
			FormShowUtil.openDynamicPage(getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
			
		} else if ("btn_import".equals(itemKey)) {
			checkF7();
			String str = ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin",
					new Object[0]);
			super.invokeOperation("bcm_invrelation",
					"kd.fi.bcm.formplugin.invest.InvRelationSearchImportNewPlugin", str, "importdataback");

		} else if ("btn_export".equals(itemKey)) {
			String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
			
			logDesc = String.format(exportDesc, ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]));
			super.exportData("bcm_invrelation", this.getQFilter());
			
			logDesc = String.format(exportDesc, ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]));
			super.exportData("bcm_dynamicstockratio", getQfBuilder().toArray());
		} else if ("dyshareholdingimport".equals(itemKey)) {
			checkF7();
			String str = ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]);
			super.invokeOperation("bcm_dynamicstockratio", "kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin",
					str, "importdataback");
			
		} else if ("structimport".equals(itemKey)) {
			checkF7();
			String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin", new Object[0]);
			super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportNewPlugin", str, "mergestructimportdataback");

		} else if ("structexport".equals(itemKey)) {
			String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
			FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
		} else if ("nodeimport".equals(itemKey)) {
			String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin", new Object[0]);
			super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");

		} else if ("nodeexport".equals(itemKey)) {
			String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
			FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "nodeexport_confirm"));

		} else if ("btn_exit".equals(itemKey)) {
			// Both the plugin's own change flag and the model's are checked, so edits tracked by
			// either one prompt before closing.
			if (this.getDataChanged() || this.getModel().getDataChanged()) {
				getView().showConfirm(
						ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
			} else {
				getView().close();
			}
		} else if (itemKey.startsWith("addentry")) {
			this.checkDim();
			addRow(itemKey);

		} else if (itemKey.startsWith("btn_linktemp")) {
			openEffectTempConfig(itemKey);
		} else if ("btn_copydata".equals(itemKey)) {
			this.checkDim();
			DynamicObject dyYear = (DynamicObject) getModel().getValue("year");
			DynamicObject dyPeriod = (DynamicObject) getModel().getValue("period");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_mergestructcopy");
			String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14", "fi-bcm-formplugin", new Object[0]), dyYear.getString("name"),
					dyPeriod.getString("name"));
			
			Map<String, Object> paramMap=new HashMap<>();
			paramMap.put("model", this.getModelId());
			paramMap.put("scenario", (Long)getModel().getValue("scenario_id"));
			paramMap.put("year", (Long)this.getModel().getValue("year_id"));
			paramMap.put("period", (Long)this.getModel().getValue("period_id"));
			FormShowUtil.openDynamicPage(getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this, "bcm_mergestructcopy"));
			
		} else if ("showdelete100".equals(itemKey)) {
			openDeleteStockRadioList();
		} else if (itemKey.startsWith("showdelete")) {
			openDeleteList(itemKey);

		} else if ("bar_invrelation".equals(itemKey)) {
			/** 打开股权树执行 **/
			openInvRelation();

		} else if ("set_invrelation".equals(itemKey)) {
			openInvRelation();
		} else if ("btn_relationlog".equals(itemKey)) {
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setFormId("bcm_invrelationloglist");
			// 有父页面时在父页面中打开日志列表
			IFormView parentView = getView().getParentView();
			openPage(listShowParameter, parentView == null ? getView() : parentView);
		}
	}

	private void checkF7() {
		String selectedNodeId = getPageCache().get("nodeSelected");
		Long selectedOrgId = LongUtil.toLong(selectedNodeId);
		String checkRs;
		// A non-null result is the error text. Throwing aborts the import before invokeOperation
		// runs.
		if ((checkRs = checkF7(selectedOrgId)) != null) {
			throw new KDBizException(checkRs);
		}
	}

	@Override
	public void writeOperationLog(String opName, String result) {

		String operationExport = getOperationExport();
		// Only the export operation gets the F7-based log. Every other operation uses the base
		// log.
		if (!operationExport.equals(opName)) {
			super.writeOperationLog(opName, result);
		} else {
			consumerF7((model, scenario, year, period, selectedNodeId) -> writeExportLog(opName, result,
					(DynamicObject) model, (DynamicObject) scenario, (DynamicObject) year, (DynamicObject) period,
					(String) selectedNodeId));
		}
	}

	private void consumerF7(
			PentaConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject, String> consumer) {
		String selectedNodeId = getPageCache().get("nodeSelected");
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		// The consumer runs only when all four F7 values and a selected node exist. Otherwise
		// nothing is logged and no error is raised.
		if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year)
				&& Objects.nonNull(period) && Objects.nonNull(selectedNodeId)) {
			consumer.accept(model, scenario, year, period, selectedNodeId);
		}
	}

	/**
	 * Static data and dynamic ratios share one log service, so a single PAGE_SAVE batch covers
	 * both. rebuildList and clearing the dirty flag come last, so an exception leaves the page
	 * marked as changed.
	 */
	private void saveOp() {
		InvRelationLogService logService = getInvRelationLogService();

		saveData(logService);

		saveMergeDataSet();
		saveMergeStructInfo();
		saveDynamicStockRadio(logService);
		logService.saveLogs(kd.fi.bcm.business.invest.relation.InvRelationLogService.OperationEnum.PAGE_SAVE);
		rebuildList();
		getModel().setDataChanged(false);
	}
	
	/**
	 * A linked template is kept only when its category is change_type and its type number equals
	 * the row's change type number. Rows with a blank link list are left untouched.
	 */
	private void clearNotRefTemplation() {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity100");
		Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);
		
		StringJoiner linkNums = new StringJoiner(",");
		StringJoiner linkIds = new StringJoiner(";");
		
		rows.stream().forEach(row -> {
			
			String linktempids = row.getString("linktempid100");
			if(StringUtils.isBlank(linktempids)) {
				return;
			}
			
			String[] ids = linktempids.split(";");
			// Repeated ids in the list collapse into one entry.
			Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
			String changetype = row.getString("changetype.number");
			idsets.stream().forEach(id -> {
				DynamicObject temp = tempsMap.get(id);
				if(InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized")) &&
								!StringUtils.isBlank(changetype) && changetype.equals(temp.getString("invrelatypebase.number"))) {
					linkNums.add(temp.getString("number"));
					linkIds.add(String.valueOf(temp.getLong("id")));
					return;
				}
			});
			row.set("linktempid100", linkNums.toString());
			row.set("linktemptxt100", linkIds.toString());
		});
	}

	/**
	 * Template ids from every row are gathered first, so all templates are fetched in one query
	 * rather than one per row. On a duplicate id the first record is kept.
	 */
	private Map<Long, DynamicObject> getTemplationMap(DynamicObjectCollection rows) {
		Set<Long> tempIds = new HashSet<>(16);
		rows.stream().forEach(row -> {
			String linktempids = row.getString("linktempid100");
			if(StringUtils.isBlank(linktempids)) {
				return;
			}
			String[] ids = linktempids.split(";");
			Set<Long> idsets = Arrays.stream(ids).map(id -> LongUtil.toLong(id)).collect(Collectors.toSet());
			tempIds.addAll(idsets);
		});
		DynamicObjectCollection temps = QueryServiceHelper.query("bcm_invelimtemplate", 
				"id,billno,invrelatypebase,invrelatypebase.id,invrelatypebase.number,invrelatypebase.categorized", 
				new QFilter[] {
						new QFilter("id", "in",tempIds)
				});
		Map<Long, DynamicObject> tempsMap = temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v,(v1, v2) -> v1));
		return tempsMap;
	}
	private InvRelationLogService getInvRelationLogService() {
		DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		String orgIdStr = this.getPageCache().get("nodeSelected");
		// Requires a selected node. Long.parseLong throws NumberFormatException on null or
		// non-numeric text.
		long orgId = Long.parseLong(orgIdStr);

		InvRelationLogContext ctx = new InvRelationLogContext(modelDy.getLong("id"), scenario.getLong("id"),
				year.getLong("id"), period.getLong("id"), this.getEntityBaseMemberId(orgId));
		InvRelationLogService logService = InvRelationLogService.logWithStaticChange(ctx);
		return logService;
	}

	/**
	 * Grid rows are matched against stored ratios in three ways. A row whose stockradioid hits a
	 * live record (status "0") updates it and is logged as a modify. A row whose key matches a
	 * logically deleted record (status "1") revives that record but is logged as an add. Any other
	 * row gets a new record with a fresh global id.
	 */
	private void saveDynamicStockRadio(InvRelationLogService logService) {
		Set<DynamicObject> needUpdateData = new HashSet<>(16);
		Set<DynamicObject> needNewSaveData = new HashSet<>(16);
		Set<Long> needDeleteData = new HashSet<>(16);
		DynamicObjectCollection doc =  queryDynamicStockRadio("-1");
		Map<String, List<DynamicObject>> groupBystatusMap = doc.stream().collect(Collectors.groupingBy(e ->e.getString("status")));
		// On a duplicate id the first record wins. If there are no live or no deleted records, an
		// empty map is used instead of null.
		Map<Long, DynamicObject> dyns = groupBystatusMap.get("0") != null ? groupBystatusMap.get("0").stream().collect(Collectors.toMap(e ->e.getLong("id"),e -> e,(v1, v2) -> v1)) : new HashMap<>(16);
		Map<String, DynamicObject> deletedDyns = groupBystatusMap.get("1") != null ? groupBystatusMap.get("1").stream().collect(Collectors.toMap(e ->generateKey(e, false),e -> e,(v1, v2) -> v1)) : new HashMap<>(16);
		DynamicObjectCollection rows = getModel().getEntryEntity("entryentity100");
		Set<Long> rowIds = rows.stream().map(e ->e.getLong("stockradioid")).collect(Collectors.toSet());
		// Live records whose id no longer appears in the grid are deleted logically by setting
		// status "1", not removed. They are logged before the transaction opens.
		needDeleteData.addAll(dyns.keySet().stream().filter(id ->!rowIds.contains(id)).collect(Collectors.toSet()));
		needDeleteData.stream().map(dyns::get).forEach(logService::logDynamicDelete);

		List<Long> tempIds = new LinkedList<>();
		List<Consumer<Map<Object, DynamicObject>>> fillRowActions = new LinkedList<>();
		List<Long> tempNewIds = new LinkedList<>();
		List<BiConsumer<Map<Object, DynamicObject>, Map<Object, DynamicObject>>> fillRowNewActions = new LinkedList<>();
		// seq is the row's position in the grid and is passed with each record, whether it is
		// updated, revived or new.
		int seq = 0;
		for (DynamicObject row : rows) {
			DynamicObject dataOld = dyns.get(row.getLong("stockradioid"));
			if (dataOld != null) {
				needUpdateData.add(
						copyRowDataToDyn(row, dataOld, seq, tempIds, fillRowActions, tempNewIds, fillRowNewActions));
				logService.logDynamicModify(row , dataOld ,row.getDynamicObject("changetype"));
			} else if (deletedDyns.get(generateKey(row, true)) != null) {
				needUpdateData.add(copyRowDataToDyn(row, deletedDyns.get(generateKey(row, true)), seq, tempIds,
						fillRowActions, tempNewIds, fillRowNewActions));
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			} else {
				DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
				newDynObject.set("id",GlobalIdUtil.genGlobalLongId());
				needNewSaveData.add(copyRowDataToDyn(row, newDynObject, seq, tempIds, fillRowActions, tempNewIds,
						fillRowNewActions));
				logService.logDynamicAddNew(row, row.getDynamicObject("changetype"));
			}
			seq++;
		}
		// Fill actions gathered for each row in the loop run here in one batch, using the
		// collected ids, before anything is written.
		InvRelationSearchHelper.queryDataAndDoFillRowAction(tempIds, fillRowActions, tempNewIds, fillRowNewActions);
		// All three writes run in one transaction. On any failure the save is logged as failed,
		// the transaction is marked for rollback and the error is rethrown, so a logical delete,
		// insert or update never persists without the other two.
		try (TXHandle tx = TX.required(); ){
			try {
				//已有数据逻辑删除
				InvDynamicStockRatioHelper.updateDynStockRadioStatus(needDeleteData,"1");
				//新增动态股比数据
				InvDynamicStockRatioHelper.newAddSave(needNewSaveData);
				//更新已有数据
				InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
			} catch (Throwable e) {
				this.writeOperationLog(getOperationSave(), getOperationStstusFail());
				tx.markRollback();
				throw e;
			}
		}
	}

}
