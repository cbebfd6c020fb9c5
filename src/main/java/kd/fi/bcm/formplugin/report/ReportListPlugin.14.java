package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	private static final String period = "period";
	private static Map<String, ArrayList<Object>> logMessageMap = null;


	/**
	 * 需要校验组织数据期间状态的操作按钮
	 */
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList(
			"baritemap_ok",
			"baritemap_cancel",
			"baritemap_submit",
			"baritemap_return",
			"btn_delete",
			"baritemap_checkup"
	);

	private void templatesStatusClickEvent(final String srcItemKey, final Map<String, String> data) {
		List<String> itemKeys = Lists.newArrayList(
				"baritemap_ok",
				"baritemap_cancel",
				"baritemap_submit",
				"baritemap_return"
		);
		Map<String, String> itemkey2name = new HashMap<>(4);
		itemkey2name.put("baritemap_ok", ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]));
		itemkey2name.put("baritemap_cancel", ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]));
		itemkey2name.put("baritemap_submit", ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]));
		itemkey2name.put("baritemap_return", ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]));
		// Keys other than these four leave before any query or view change.
		if (!itemKeys.contains(srcItemKey)) {
			return;
		}

		// The check runs only for "complete", so for the other three keys every lookup into
		// results gives null.
		Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>();
		DynamicObject[] templates = getSelectTemplates(true);
		if ("baritemap_ok".equals(srcItemKey)) {
			List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
			Map<String, String> map = this.getCurrentFilterParam(otherDim, "number");
			// With no dimension members chosen, the tip is shown but the loop below still runs,
			// with empty check results.
			if (map == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
			} else {
				boolean fromCompiling = !this.isCsl() && !this.isFromReportQuery();
				long cslschemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
				results = ReportServiceHelper.checkUpChkForCt(map, templates, false, fromCompiling, getModelId(),
						getModelNum(), this.isCsl(), this.isCWPReport(), this.isFromReportQuery(), this.isCycleTablesView(), this.isShowCTStatus(), getSelectedPks(), cslschemeId);
			}
		}

		((ClientViewProxy) this.getView().getService(IClientViewProxy.class)).removeAction("showForm");
		if (null != templates) {
			OperationResult operationResult = new OperationResult();
			// This is the default count. It is replaced below when cycle-table status is shown.
			operationResult.setBillCount(templates.length);
			List<Object> successIds = new ArrayList<>();
			List<DynamicObject> NotSaveTemplate = new ArrayList<>();
			List<String> WrongStatusTemplateName = new ArrayList<>();
			List<String> CheckErrorTemplateName = new ArrayList<>();
			ReportStatusEnum reportStatus = null;
			String opName = "";
			List<Long> templateIdList = new ArrayList<>(16);
			List<Long> baseEntityIdSet = new ArrayList<>(16);
			Map<Long, Long> entityMap = new HashMap<>(16);
			//收集所选报表的组织编码
			List<String> orgNums = new ArrayList<>(16);
			for (DynamicObject template : templates) {
				long templateId = template.getLong("template.id");
				templateIdList.add(templateId);
				long entityId = template.getLong("entity.id");
				// Report rows are stored against the base member of the entity in
				// bcm_entitymembertree, so every later lookup and report filter uses this base id,
				// not the selected entity id.
				Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
				entityMap.put(entityId, baseMemberId);
				baseEntityIdSet.add(baseMemberId);
				orgNums.add(template.getString("entity.number"));
			}
			DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
			// This local shadows the class constant period.
			DynamicObject period = (DynamicObject) getModel().getValue("period");
			DynamicObject cyobj = (DynamicObject) getModel().getValue("currency");
			long modelId = this.getModelId();
			long sceneId = sceneObj.getLong("id");
			long yearId = yearObj.getLong("id");
			long periodId = period.getLong("id");
			Map<String, String> orgNum2Names = EntityVersioningUtil.getOrgNameByFYAndPeriod(getModelNum(),
					orgNums, yearObj.getString("number"), period.getString("number"), sceneObj.getLong("id"));
			QFilter modelid = new QFilter("model", "=", modelId);
			QFilter scenceid = new QFilter("scene", "=", sceneId);
			QFilter fyid = new QFilter("fyear", "=", yearId);
			QFilter periodid = new QFilter("period", "=", periodId);
			QFilter templateId = new QFilter("template", "in", templateIdList);
			QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
			DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
					"id,reportstatus,model,fyear,period,scene,currency,entity,template",
					new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid, this
							.getReportTypeFilter()});
			HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
			for (DynamicObject report : reports) {
				// Rows are keyed as model_fyear_period_currency_entity_template, using ids, for
				// example "1_2_3_4_5_6". Scene is left out because the query already fixes it to
				// one scene.
				String reportKey = String.format("%s_%s_%s_%s_%s_%s",
						report.getString("model"),
						report.getString("fyear"),
						report.getString("period"),
						report.getString("currency"),
						report.getString("entity"),
						report.getString("template")
				);
				objectObjectHashMap.put(reportKey, report);
			}
			Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId, baseEntityIdSet);
			Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = new HashMap<>(16);
			Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = new HashMap<>(16);
			Map<Long, String> temNameMap = new HashMap<>(16);
			// Several templates can share one org, so the base ids are de-duplicated here.
			Map<Pair<Long, Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()), temNameMap);
			// 填充表组织报表状态map
			getCtReportRecord(orgCtReportMap, ctOrgRptStatusMap, entityMap, orgId2CyDys);
			boolean isDoCt = isCycleTablesView() && isShowCTStatus();
			//操作数量：取消编制完成、打回只计周期表报告，其余操作再加上所选报表的个数
			if (isDoCt) {
				// Example: with 3 templates and 2 cycle-table reports, complete and submit count
				// 5, while cancel and return count 2.
				operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey) && !"baritemap_return".equals(srcItemKey)
						? templates.length + orgCtReportMap.size()
						: orgCtReportMap.size());
			}
			//存储失败的周期表名称
			Set<String> failCtList = new HashSet<>(16);
			//存储组织的各种报表主键
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = new HashMap<>(16);
			//存储报表状态不对的状态表名
			Set<String> wrongStatusCycleTableName = new HashSet<>(16);
			Set<Long> orgSet = new HashSet<>(16);
			List<Object> successIdsForCt = new ArrayList<>(16);

			//存储所有组织的周期表
			Map<Long, String> allCtNameMap = new HashMap<>(16);

			initBatchOperationData(templates, sceneObj, yearObj, period);
			boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, sceneId);
			for (DynamicObject template : templates) {
				Long orgId = entityMap.get(template.get("entity.id"));
				Boolean isVersion;
				// The versioning check is cached per thread under the model number followed by the
				// org id. Several templates of the same org then query it only once.
				if (quoteScene && !(isVersion = (Boolean) ThreadCache.get(getModelNum() + orgId, () -> MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId)))) {
					dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s: 版本化情景下，未执行版本化组织 %2s 不可 %3s。",
							"ReportListPlugin_161", "fi-bcm-formplugin", new Object[0]),
							template.getString("template.name"),
							orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
							itemkey2name.get(srcItemKey)));
					continue;
				}
				// When model parameter CM012 is on, the listed operations are refused for orgs
				// whose data period is not among the open ones.
				if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012") && orgUseList_ItemKeys.contains(srcItemKey)
						&& !this.getBillListOrgPeriodStatus().contains(template.getString("entity.number"))) {
					dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s:  %2s 组织数据期间已关闭或未开启，不可 %3s操作。",
							"ReportListPlugin_165", "fi-bcm-formplugin", new Object[0]),
							template.getString("template.name"),
							orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
							itemkey2name.get(srcItemKey)));
					continue;
				}
				orgSet.add(orgId);
				Pair<Object, Object> pair = Pair.onePair(orgId, template.get("template.id"));
				Long ctId = null;
				// 取组织与模板对应的周期表
				if (ctOrgRptStatusMap != null && ctOrgRptStatusMap.containsKey(pair)) {
					ctId = ctOrgRptStatusMap.get(pair);
				}
				Pair<Object, Object> pair1 = Pair.onePair(orgId, ctId);
				String ctReportStatus = null;
				String cycleTableName = null;
				if (ctId != null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)) {
					DynamicObject dynamicObject = orgCtReportMap.get(pair1);
					// A cycle-table record is either a bcm_cycletablereport, with status in
					// cycletabstatus and an object cycletable, or another type, with reportstatus
					// and cycletable.name.
					if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())) {
						ctReportStatus = dynamicObject.getString("cycletabstatus");
						cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
					} else {
						ctReportStatus = dynamicObject.getString("reportstatus");
						cycleTableName = dynamicObject.getString("cycletable.name");
					}
					allCtNameMap.put(ctId, cycleTableName);
				}


				Long reportid = template.getLong("report.id");
				String status = template.getString("reportstatus");
				Long id = template.getLong("template.id");
				//没有报表主键时，从查询到的报表记录中找到符合的报表
				if (reportid.longValue() == 0 ) {
					//EC、DC 取组织的币种
					String currencyNumber = template.getString("currency.number");
					long currencyId;
					if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
						currencyId = orgId2CyDys.get(orgId).p1;
					} else {
						currencyId= template.getLong("currency.id");
					}

					// This key must match the one built from query rows above, field for field and
					// in the same order. EC and DC are placeholders, so they are swapped for the
					// org's own currency id, and the org is the base member id because that is
					// what the reports were queried with.
					String templateKey =String.format("%s_%s_%s_%s_%s_%s",
							template.getString("model.id"),
							template.getString("fyear.id"),
							template.getString("period.id"),
							currencyId,
							Long.toString(orgId),
							template.getString("template.id")
					);
					DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
					if (reportRecord != null) {
						reportid = reportRecord.getLong("id");
						status = reportRecord.getString("reportstatus");
					}
				}
				CheckResultenum result = results.get(Pair.onePair(template.getLong("entity.id"), template.getLong("template.id")));
				String templatename = template.getString("template.name");
				AtomicBoolean flag = new AtomicBoolean(false);
				String message = null;
				boolean isContinue = false;
				switch (srcItemKey) {
					case "baritemap_ok":
						// Outside the cycle-table view every template may proceed. Inside it, a
						// template proceeds only while its cycle-table report is neither complete
						// nor committed.
						isContinue = !isDoCt;
						if (isDoCt) {
							isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						}
						verifyCompleteStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, message, result, CheckErrorTemplateName, flag, NotSaveTemplate, WrongStatusTemplateName);
						reportStatus = ReportStatusEnum.COMPLETE;
						opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
						break;
					case "baritemap_cancel":
						//isDoCt 为 true 时只看周期表报告是否编制完成；否则周期表报告需既未编制完成也未上报
						if (isDoCt) {
							// In the cycle-table view, cancel only applies once the cycle-table
							// report is complete.
							isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
						} else {
							isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						}
						verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, message);
						reportStatus = ReportStatusEnum.WEAVING;
						// Outside the cycle-table view, a template whose report did not succeed
						// but has a cycle table is flagged so it lands in the failure bucket. In
						// the cycle-table view it is never flagged.
						flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
						opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
						break;
					case "baritemap_submit":
						isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
						verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, message);
						reportStatus = ReportStatusEnum.COMMIT;
						opName = ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]);
						// Submit flags a template only if its report is in neither success list
						// and it has a cycle table, even in the cycle-table view.
						flag.set(!successIds.contains(reportid) && !successIdsForCt.contains(reportid) && ctId != null);
						break;
					case "baritemap_return":
						if (isDoCt) {
							// In the cycle-table view, return only applies to a committed
							// cycle-table report.
							isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						} else {
							isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						}
						verifyBackStatus(operationResult, template, status, templatename, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, wrongStatusCycleTableName, message, failCtList);
						reportStatus = ReportStatusEnum.BACK;
						opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
						flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
						break;
					default:
						break;
				}
				//获取组织表主键对应报表主键
				if (!orgCtCheckTemplateResult.containsKey(pair1)) {
					orgCtCheckTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
				}
				if (!orgCtTemplateResult.containsKey(pair1)) {
					orgCtTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
				}

				// A report id of 0 means no saved report was found. Only saved reports that passed
				// the status gate are bucketed. p1 holds successes and p2 holds failures, the
				// latter when flag marks a template that failed but belongs to a cycle table.
				if (reportid != 0 && isContinue) {
					if (flag.get()) {
						orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
						failCtList.add(cycleTableName);
						orgCtTemplateResult.get(pair1).p2.add(id);
					} else {
						orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
						orgCtTemplateResult.get(pair1).p1.add(id);
						if (!successIds.contains(reportid) || !successIdsForCt.contains(reportid)) {
							successIdsForCt.add(reportid);
						}
					}
				}
				// For "complete" on an unsaved report, the check result decides the bucket. FAIL
				// records id 0 as a failure, and anything else, including no result, counts the
				// template as a success.
				if (reportid == 0 && srcItemKey.equals("baritemap_ok")) {
					if (result == CheckResultenum.FAIL) {
						orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
						orgCtTemplateResult.get(pair1).p2.add(id);
					} else {
						orgCtTemplateResult.get(pair1).p1.add(id);
					}
				}
			}

			// Every template goes through the same branch, so opName is the same for the whole
			// batch. It is cached for the confirm callback.
			getPageCache().put("opName", opName);
			if ("baritemap_ok".equals(srcItemKey) || "baritemap_submit".equals(srcItemKey)) {
				mergeOperationResult(pairMap, orgCtCheckTemplateResult, operationResult, temNameMap, allCtNameMap, NotSaveTemplate, orgCtTemplateResult, wrongStatusCycleTableName, failCtList);
			}
			//上报、打回时按用户任务校验
			if ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey)) {
				buildUserTaskParams(true);
				String errorMsgByUsertask = TaskReportHelper.checkCommitByUserTask(this.isTabUserTask(),
						this.isCycleTablesView(), this.isShowCTStatus(), this.getPageCache(),
						orgCtCheckTemplateResult, orgCtReportMap, "baritemap_submit".equals(srcItemKey));
				if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
					dealOperationResult(operationResult, errorMsgByUsertask);
					//清空成功集合
					if (!isCycleTablesView()) {
						successIds.clear();
					} else {
						orgCtCheckTemplateResult.clear();
					}
				}
			}
			// If some templates have no saved report, the whole state is put in the page cache.
			// The operation then resumes in completereport, either at once when the global
			// isPskipRPTPrompt is set, or from the "confirm_allcompletereport" dialog. Cycle-table
			// state is cached only when every cycle-table map is non-empty and the cycle-table
			// view applies.
			if (!NotSaveTemplate.isEmpty()) {
				this.getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
				this.getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
				this.getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
				this.getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
				this.getPageCache().put("wrongStatusCycleTableName", SerializationUtils.toJsonString(wrongStatusCycleTableName));
				if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty() && !ctOrgRptStatusMap.isEmpty() && isDoCt) {
					this.getPageCache().put("ct_org_rptstatusmap", SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
					this.getPageCache().put("org_ct_reportList", SerializationUtils.serializeToBase64(orgCtReportMap));
					this.getPageCache().put("org_ct_template_result", SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
					this.getPageCache().put("org_ctnumber_faillist", SerializationUtils.toJsonString(failCtList));
					this.getPageCache().put("org_select_list", SerializationUtils.toJsonString(orgSet));
					this.getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
					this.getPageCache().put("operationResult", ObjectSerialUtil.toByteSerialized(operationResult));
					this.getPageCache().put("pairMap", ObjectSerialUtil.toByteSerialized(pairMap));
					this.getPageCache().put("orgCtTemplateResult", ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
					this.getPageCache().put("temNameMap", ObjectSerialUtil.toByteSerialized(temNameMap));
					this.getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
				}
				if (ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt")) {
					this.completereport();
				} else {
					this.getView().showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？", "ReportListPlugin_47", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_allcompletereport"));
				}
			} else {
				this.actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, reportStatus, srcItemKey, wrongStatusCycleTableName, failCtList, data);
				if (isDoCt) {
					// 处理周期表报告
					if (orgCtCheckTemplateResult.isEmpty() || orgCtReportMap.isEmpty()) {
						// The static logMessageMap is reset whenever no cycle-table reports are
						// processed.
						logMessageMap = null;
					} else {
						if (!successIdsForCt.isEmpty()) {
							// Cycle-table successes are merged in first so actionCompleteForCtrpt
							// sees every updated report.
							successIds.addAll(successIdsForCt);
						}
						this.actionCompleteForCtrpt(reportStatus, orgCtCheckTemplateResult, orgCtReportMap, successIds, orgSet, srcItemKey);
					}
				} else {
					logMessageMap = null;
				}
				// Status is refreshed only for submit and return, and only when at least one
				// report changed.
				if (!successIds.isEmpty() && ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))) {
					fillReportStatus(baseEntityIdSet.stream().collect(Collectors.toSet()));
				}
			}
		}
	}


}
