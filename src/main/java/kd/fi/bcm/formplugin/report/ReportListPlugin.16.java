package kd.fi.bcm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	
	//报表上报：bcm_rptdescription
	private void actionCommitOrCallback(String callBackId, Object[] PKS) {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("bcm_rptdescription");
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		// 1、设置传参
		Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
		// Only the first selected key is used. The entity, year and period values must parse as
		// longs, or Long.valueOf throws before any form opens.
		Object currency = DimensionUtil.getOrgCurrency((DynamicObject)this.getModel().getValue("currency"),Long.valueOf(data.get("entity")),Long.valueOf(data.get("fyear")),Long.valueOf(data.get("period")));
		data.put("currency", currency.toString());
		// 2、报表状态验证
		boolean isVerifySuccess = checkReportStatus(callBackId, data);
		if (isVerifySuccess) {
			showForm.setCustomParam("data", SerializationUtils.serializeToBase64(data)); // 无法传递对象，需要序列化成string
			showForm.setCloseCallBack(new CloseCallBack(this, callBackId));
			this.getView().showForm(showForm);
		}
	}

	/**
	 * "commit_callback" requires a report that is COMPLETE. Every other callback id is treated as
	 * a call-back and requires COMMIT. On a mismatch it shows a tip and returns false.
	 */
	private boolean checkReportStatus(String callBackId, Map<String, String> data) {
		if ("commit_callback".equals(callBackId)) {
			if (!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。", "ReportListPlugin_39", 
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else {
			if (!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", "ReportListPlugin_43", 
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 上报自动本位币流程提交
	 * @param orgIds
	 */
	private void autoCommitOrgProcess(Set<Long> orgIds) {
		// Runs only when all of these hold: cycle-table view, cycle-table status shown, parameter
		// CM036 on, and not the user-task tab. Otherwise the method does nothing.
		if (isCycleTablesView() && isShowCTStatus() && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM036") && !this.isTabUserTask()) {
			// 获取组织包含的周期表
			Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(this.getModelId(), orgIds);
			Map<Long, Set<Long>> orgCtMapper = new HashMap<>(cycleTablesDisByOrg.size());
			Set<Long> ctSet = new HashSet<>(16);
			//查询所属任务为ONLYREJECT的周期表
			QFilter qFilter = new QFilter("belongtask", "=", CycleTableTaskEnum.ONLYREJECT.getCode());
			qFilter.and("model", "=", this.getModelId());
			HashMap<String, Long> f7ids = this.getF7id(null);
			// The scenario is filtered only when the F7 ids are available. Without them the query
			// covers every scenario of the model.
			if (f7ids != null) {
				qFilter.and("scenario","=", f7ids.get("scenariof7id"));
			}
			List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable",
					new QFilter[] {qFilter}, "number", -1);
			// If the model has no ONLYREJECT cycle tables, no organisation can qualify.
			if(list.isEmpty()) {
				return;
			}
			//组织包含的周期表过滤后赋值
			cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
				if (ctIds == null || ctIds.isEmpty()) {
					return;
				}
				ctIds.forEach(id -> {
					if (list.contains(id)) {
						if (!orgCtMapper.containsKey(orgId)) {
							orgCtMapper.put(orgId, new HashSet<>(16));
						}
						orgCtMapper.get(orgId).add(id);
						ctSet.add(id);
					}
				});
			});
			if (ctSet.isEmpty() || orgCtMapper.isEmpty()) {
				return;
			}
			QFilter statusFilter = new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
			QFilter orgFilter = new QFilter("entity", "in", orgCtMapper.keySet());
			QFilter ctQfilter = new QFilter("cycletable", "in", ctSet);
			//查询数据
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport",
					"id,entity.id,cycletable.id", new QFilter[] { this.getFilter(this.getF7id(null)), statusFilter,
							orgFilter, ctQfilter });
			if (objects == null || objects.isEmpty()) {
				return;
			}
			// Every table that already has a COMMIT report is struck from its organisation's set.
			// Whatever remains is still not committed.
			objects.forEach(dyo -> {
				if (orgCtMapper.get(dyo.getLong("entity.id")) != null) {
					orgCtMapper.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
				}
			});
			// An organisation qualifies only when its set is empty. Example: org A has tables
			// {1,2}. With committed rows (A,1) and (A,2) it qualifies. With only (A,1) it is
			// skipped.
			Set<Long> commitOrgs = new HashSet<>(orgIds.size());
			orgCtMapper.forEach((key, value) -> {
				if (value == null || value.isEmpty()) {
					commitOrgs.add(key);
				}
			});
			if (commitOrgs.isEmpty()) {
				return;
			}
			// The ids are read again here. If they are null at this point, the pass stops without
			// committing anything.
			HashMap<String, Long> F7idMap = this.getF7id(null);
			if (F7idMap == null) {
				return;
			}
			Long modelId = F7idMap.get("modelf7id");
			Long scenarioId = F7idMap.get("scenariof7id");
			Long yearId = F7idMap.get("yearf7id");
			Long periodId = F7idMap.get("periodf7id");
			// Member numbers are resolved once, outside the loop, because every organisation
			// shares the same model, scenario, year and period.
			String modelNumber = MemberReader.findModelNumberById(modelId);
			String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
			String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
			String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
			commitOrgs.forEach(orgId -> {
				McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
				String orgNumber = orgNode.getNumber();
				FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
						SimpleItem.newOne(scenarioId, sceneNumber), SimpleItem.newOne(yearId, yearNumber),
						SimpleItem.newOne(periodId, periodNumber));
				List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
				fixedItem.setOrgList(orgList);
				MergeControlService mergeControlService = MergeControlService.getInstance();
				// Organisations whose flow is already submitted are skipped silently.
				if(!mcStatus.getFlow().isSubmit()) {
					// 如果需要合并，执行合并
					if (mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
						MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
						mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
					}
					Map<String, Object> stageConditionMap = new HashMap<String, Object>(16);
					stageConditionMap.put("stepid", null);
					stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportListPlugin_138", "fi-bcm-formplugin"));
					stageConditionMap.put("includeson", "1");
					stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
					stageConditionMap.put("isEc", "EC");
					// Each organisation is committed on its own, and each gets its own success or
					// failure notification.
					ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
					if (!resultBox.isSuccess()) {
						List<MessageInfo> messageList = resultBox.getMessageList();
						List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程提交失败：[%5$s]", 
								"ReportListPlugin_126", "fi-bcm-formplugin"), orgNode.getName(),
								MemberReader.findFyMemberById(modelNumber, yearId).getName(),
								MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
								MemberReader.findScenaMemberById(modelNumber, scenarioId).getName(),
								String.join(",", errorMsg)));
					} else {
						this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
								"组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交", 
								"ReportListPlugin_99", "fi-bcm-formplugin"), orgNode.getName(),
								MemberReader.findFyMemberById(modelNumber, yearId).getName(),
								MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
								MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
					}
				}
			});
		}
	}

	public void dealOperationResult(OperationResult operationResult, String message) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(message);
		// The error level is stored as the enum name string.
		operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
		operationResult.addErrorInfo(operateErrorInfo);
	}

	/**
	 * Fills the three caller-supplied maps. When not in cycle-table status view (flag true), the
	 * selected rows only supply template ids. In that case the cycle-table reports are loaded
	 * separately by template, organisation and currency.
	 */
	public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, Map<Pair<Object, Object>, Long> ctOrgRptStatusMap, Map<Long, Long> entityMap, Map<Long, Pair<Long, String>> orgId2CyDys) {
		QFilter filter = new QFilter("id", "in", this.getSelectedPks());
		BillList billList = (BillList)this.getView().getControl("billlistap");
		boolean flag = !this.isShowCTStatus() || !this.isCycleTablesView();
		String select = "";
		if (flag) {
			select = "template.id";
		} else {
			select = "cycletable,cycletable.id,cycletable.number,cycletable.name,entity.id,template.id,reportstatus,cycletablerpt.id,model.id,scene.id,fyear.id,period.id,currency.id";
		}

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), select, new QFilter[]{filter});
		List<DynamicObject> objectList = (List)dynamicObjectCollection.stream().collect(Collectors.toList());
		if (flag) {
			Set<Long> templateIds = new HashSet<>(dynamicObjectCollection.size());
			dynamicObjectCollection.forEach((dynamicObject) -> {
				templateIds.add(dynamicObject.getLong("template.id"));
			});


			QFilter templateFilter = new QFilter("report_entry.template.id", "in", templateIds);
			QFilter orgFilter = new QFilter("entity.id", "in", entityMap.values());
			DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
			// EC and DC currencies get no currency filter in the query. Rows are instead kept only
			// when their currency matches the organisation's entry in orgId2CyDys.
			boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
			QFilter currencyfilter;
			if (!isEcCurrency){
				currencyfilter = new QFilter("currency","=",Long.valueOf(currencyF7model.getLong("id")));
			}else {
				// Always-true filter, so the filter array keeps the same shape in both branches.
				currencyfilter = new QFilter("1","=",1);
			}

			DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", "id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template,currency.id", new QFilter[]{templateFilter,this.getFilter(this.getF7id(null)), orgFilter,currencyfilter});

			objectList.clear();
			// Arrays.asList gives a fixed-size list. It is reassigned below, never added to or
			// removed from.
			objectList = Arrays.asList((DynamicObject[])objects.clone());
			if (isEcCurrency){
				objectList = objectList.stream().filter(dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1==dyn.getLong("currency.id")).collect(Collectors.toList());
			}

		}

		objectList.forEach((dynamicObject) -> {
			Long ctId = dynamicObject.getLong("cycletable.id");
			// Rows with no cycle table (null or 0) are ignored.
			if (ctId != null && ctId != 0L) {
				Long orgId = dynamicObject.getLong("entity.id");
				if (!flag) {
					// In cycle-table view the row's entity id is translated through entityMap.
					// Elsewhere it is used as it stands.
					orgId = entityMap.get(orgId);
				}

				// Duplicate (organisation, cycle table) pairs keep the last row seen.
				orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
				Set<Long> templateIdSet = this.getSelectTemplateIdSet(ctId.toString());
				// Outside cycle-table view, an empty template selection falls back to the
				// templates in the report's entries.
				if (!this.isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty()) && dynamicObject.getDynamicObjectCollection("report_entry") != null) {
					templateIdSet = new HashSet<>(16);
					for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
						templateIdSet.add(dyo.getLong("template.id"));
					}
				}

				if (!templateIdSet.isEmpty()) {
					for (Long id : templateIdSet) {
						// Maps each (organisation, template) pair to its cycle table. A later row
						// overwrites an earlier one for the same pair.
						ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
					}
				}

			}
		});
	}
}
