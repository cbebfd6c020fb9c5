/*
 * Creates, links and updates report records (bcm_reportentity) and cycle-table report records
 * (bcm_cycletablereport), and applies report status changes requested through an EPM-style
 * parameter map. executeReportStatusToEPM takes the map built by getReportParamForEPM and resolves
 * the dimension members. It splits the requested templates into ones that already have a record
 * (found by QueryReportRecordByDim) and ones that do not. Each one is checked, missing records are
 * created through batchSaveNewReportRecords, and the new status is written inside a transaction.
 * It then fills a result map whose operation-log part, built by collectOpLogs, batchWriteLogs can
 * write afterwards. The only shared state is ThreadCache entries that this class puts for helpers
 * running later on the same thread.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless holder of static helpers; the string constants are the keys of the parameter map read
 * by executeReportStatusToEPM and of the result map it returns.
 */
public class ReportRecordUtil {
	/**
	 * Key of the target status; getReportParamForEPM does not fill it, so the caller must add it
	 * before calling executeReportStatusToEPM, which calls toString on it.
	 */
	public static final String STATUS = "Status";
	public static final String MODEL_ID = "ModelId";
	public static final String ENTITY_ID = "EntityId";
	public static final String SCENARIO_ID = "ScenarioId";
	public static final String YEAR_ID = "YearId";
	public static final String PERIOD_ID = "PeriodId";
	public static final String CURRENCY_ID = "CurrencyId";
	public static final String SCHEME_ID = "SchemeId";
	public static final String TEMPLATEREPORTS = "TemplateReports";
	/**
	 * Same text as the literal that executeReportStatusToEPM passes to getOrDefault, so a missing
	 * entry means the checks are run.
	 */
	public static final String SKIPCHK = "skipChk";
	/**
	 * Result keys: success and fail hold id lists, message the per-template messages, totalMessage
	 * the summary sentence, and the three report keys hold template numbers.
	 */
	public static final String SUCCESS = "success";
	public static final String FAIL = "fail";
	public static final String MESSAGE = "message";
	public static final String TOTALMESSAGE = "totalMessage";
	public static final String SUCCESSREPORTS = "successReports";
	public static final String FAILREPORTS = "failReports";
	public static final String CHECKCHKFAILREPORTS = "checkCHKFailReports";
	/**
	 * Filled only by collectOpLogs and read back by batchWriteLogs.
	 */
	public static final String OPNAME = "opName";
	public static final String OPDESCRIPTIONS = "opDescriptions";

	/**
	 * Builds the parameter map consumed by executeReportStatusToEPM.
	 */
	public static Map<String, Object> getReportParamForEPM(long modelId, long fyId, long scenarId, 
			long periodId, long currencyId, long orgId, long schemeId, Map<String, Long> templateReports, boolean skipChk) {
		// Values are stored as boxed Long and Boolean, which the (long) and (boolean) casts in
		// executeReportStatusToEPM need; any other numeric type would fail those casts.
		Map<String, Object> paramMap = new HashMap<>(16);
		paramMap.put(MODEL_ID, modelId);
		paramMap.put(ENTITY_ID, orgId);
		paramMap.put(SCENARIO_ID, scenarId);
		paramMap.put(YEAR_ID, fyId);
		paramMap.put(PERIOD_ID, periodId);
		paramMap.put(CURRENCY_ID, currencyId);
		paramMap.put(SCHEME_ID, schemeId);
		paramMap.put(TEMPLATEREPORTS, templateReports);
		paramMap.put(SKIPCHK, skipChk);
		return paramMap;
	}

	/**
	 * Loads the cycle-table records by pks, changes each one according to the target status and
	 * the check result, and saves them together. The orgCtReportList map, keyed by (entity id,
	 * cycle table id), supplies the reports to link when a record's entries are rebuilt.
	 */
	public static void updateCtReportStatus(ReportStatusEnum status, Object[] pks, String result,
			Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
		String selectFields = "id,model,cycletabstatus,cycletable, completer,completetime, commitor,committime,firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes,"
				+ "fyear,period,scene,currency,currency.number,entity,report_entry,report_entry.report,report_entry.template";
		QFilter filter = new QFilter("id", "in", pks);
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_cycletablereport", selectFields,
				new QFilter[] { filter });
		// One user id for every record in the batch, taken from the current request.
		Long userId = Long.valueOf(RequestContext.get().getUserId());

		for (DynamicObject reportObject : reports) {
			// True means the report_entry rows are rebuilt from orgCtReportList; false means they
			// are cleared after the status branch.
			boolean flag = false;
			// For COMPLETE, only a SUCCESS result stamps completer and time. OTHER falls back to
			// weaving, and any other result changes no field, yet the entries are still cleared
			// because flag stays false.
			if (ReportStatusEnum.COMPLETE == status) {
				if (CheckResultEnum.SUCCESS.index.equals(result)) {
					reportObject.set("completer", userId);
					reportObject.set("completetime", new Date());
					reportObject.set("cycletabstatus", ReportStatusEnum.COMPLETE.status());
					flag = true;
				} else if (CheckResultEnum.OTHER.index.equals(result)) {
					reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
				}
			} else if (ReportStatusEnum.WEAVING == status) {
				if (CheckResultEnum.SUCCESS.index.equals(result) || CheckResultEnum.OTHER.index.equals(result)) {
					reportObject.set("completer", null);
					reportObject.set("completetime", null);
					reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
				} else {
					// This return leaves the whole method, so nothing in the batch is saved,
					// including records already changed in earlier loop passes.
					return;
				}
			} else if (ReportStatusEnum.COMMIT == status) {
				// Set before the result test, so for COMMIT the entries are relinked even when the
				// result is not SUCCESS and no commit field changes.
				flag = true;
				if (CheckResultEnum.SUCCESS.index.equals(result)) {
					reportObject.set("commitor", userId);
					reportObject.set("committime", new Date());
					// Keeps the very first commit time; later commits only move committime and the
					// counter.
					if (reportObject.get("firstcommittime") == null) {
						reportObject.set("firstcommittime", new Date());
					}
					reportObject.set("committimes", reportObject.getInt("committimes") + 1);
					reportObject.set("cycletabstatus", status.status());
				}
			} else if (ReportStatusEnum.BACK == status) {
				if (CheckResultEnum.SUCCESS.index.equals(result)) {
					reportObject.set("sendbacker", userId);
					reportObject.set("sendbacktime", new Date());
					reportObject.set("sendbacktimes", reportObject.getInt("sendbacktimes") + 1);
					// A successful send-back also clears the completer fields, so the record no
					// longer counts as completed.
					reportObject.set("cycletabstatus", ReportStatusEnum.BACK.status());
					reportObject.set("completer", null);
					reportObject.set("completetime", null);
				} else if (CheckResultEnum.OTHER.index.equals(result)) {
					reportObject.set("completer", null);
					reportObject.set("completetime", null);
					reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
				} else {
					return;
				}
			} else {
				// Statuses other than the four handled above are rejected with the status text in
				// the message.
				throw new KDBizException(String.format(
						ResManager.loadKDString("暂不支持将报表状态更新为“%s”。", "ReportRecordUtil_1", "fi-bcm-formplugin", new Object[0]),
						status.status()));
			}

			// Lookup key for orgCtReportList, built from the record's entity and cycle table.
			Pair<Long, Long> pair = Pair.onePair(reportObject.getLong("entity.id"),
					reportObject.getLong("cycletable.id"));
			if (flag) {
				// With no matching list the old entries are kept as they are; creatReportEntry
				// also leaves them untouched when the list is empty.
				if (!orgCtReportList.isEmpty() && orgCtReportList.containsKey(pair)) {
					creatReportEntry(reportObject, orgCtReportList.get(pair));
				}
			} else {
				if (reportObject.getDynamicObjectCollection("report_entry") != null) {
					reportObject.getDynamicObjectCollection("report_entry").clear();
				}
			}

		}
		// reports[0] supplies the entity type, so saving is skipped when no record matched pks.
		if (reports.length > 0) {
			BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
		}
	}

	/**
	 * Creates one weaving cycle-table record per map entry: the key gives (entity, cycle table)
	 * and the value gives model, scene, year, period and currency as plain id fields. Returns the
	 * new ids in the map's iteration order.
	 */
	public static List<Long> batchSaveNewCtReportRecords(Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap) {
		List<Long> reportIds = new ArrayList<>(16);
		List<DynamicObject> records = new ArrayList<>(orgCtDyoMap.size());
		// One timestamp serves as both create and modify time for the whole batch.
		Date now = TimeServiceHelper.now();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		orgCtDyoMap.entrySet().forEach(entry -> {
			Pair<Long, Long> pair = entry.getKey();
			DynamicObject dyo = entry.getValue();
			DynamicObject reportObject = ORM.create().newDynamicObject("bcm_cycletablereport");
			// The id is generated before saving so it can be returned without reloading.
			reportObject.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			reportObject.set("modifier", userId);
			reportObject.set("modifytime", now);
			reportObject.set("cycletable", pair.p2);
			reportObject.set("model", Long.valueOf(dyo.getLong("model")));
			reportObject.set("creator", userId);
			reportObject.set("createtime", now);
			reportObject.set("scene", Long.valueOf(dyo.getLong("scene")));
			reportObject.set("fyear", Long.valueOf(dyo.getLong("fyear")));
			reportObject.set("period", Long.valueOf(dyo.getLong("period")));
			reportObject.set("currency", Long.valueOf(dyo.getLong("currency")));

			reportObject.set("entity", pair.p1);
			reportObject.set("completer", null);
			reportObject.set("completetime", null);
			reportObject.set("cycletabstatus", ReportStatusEnum.WEAVING.status());
			records.add(reportObject);
			reportIds.add(reportObject.getLong("id"));
		});

		// records.get(0) throws on an empty input map, so callers must pass at least one entry.
		SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
		return reportIds;
	}

	/**
	 * Same as the overload above, but reads dotted reference fields from query rows and lets the
	 * target status decide the initial stamps and status. Completed records get their report
	 * entries linked from orgCtReportList.
	 */
	public static List<Long> batchSaveNewCtReportRecords(List<DynamicObject> ctReportDyos, ReportStatusEnum status,
			Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList) {
		List<Long> reportIds = new ArrayList<>(16);
		List<DynamicObject> records = new ArrayList<>(ctReportDyos.size());
		Date now = TimeServiceHelper.now();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		ctReportDyos.forEach(dyo -> {
			DynamicObject reportObject = ORM.create().newDynamicObject("bcm_cycletablereport");
			reportObject.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			reportObject.set("modifier", userId);
			reportObject.set("modifytime", now);
			reportObject.set("cycletable", Long.valueOf(dyo.getLong("cycletable")));
			reportObject.set("model", Long.valueOf(dyo.getLong("model.id")));
			reportObject.set("creator", userId);
			reportObject.set("createtime", now);
			reportObject.set("scene", Long.valueOf(dyo.getLong("scene.id")));
			reportObject.set("fyear", Long.valueOf(dyo.getLong("fyear.id")));
			reportObject.set("period", Long.valueOf(dyo.getLong("period.id")));
			reportObject.set("currency", Long.valueOf(dyo.getLong("currency.id")));
			// The entity is mapped to its base member before saving, and the link lookup below
			// uses this mapped id, not the raw entity.id.
			Long entityId = QueryMemberDetailsHelper.getBaseMemberId(dyo.getLong("entity.id"),
					"bcm_entitymembertree");
			reportObject.set("entity", entityId);
			if (ReportStatusEnum.COMPLETE == status) {
				reportObject.set("completer", userId);
				reportObject.set("completetime", new Date());
				// link the org's reports of this cycle table to the new record
				Pair<Object, Object> pair = Pair.onePair(entityId, dyo.get("cycletable.id"));
				if (orgCtReportList.containsKey(pair)) {
					creatReportEntry(reportObject, orgCtReportList.get(pair));
				}
			} else if (ReportStatusEnum.WEAVING == status) {
				reportObject.set("completer", null);
				reportObject.set("completetime", null);
			} else if (ReportStatusEnum.COMMIT == status) {
				reportObject.set("commitor", userId);
				reportObject.set("committime", new Date());
				if (reportObject.get("firstcommittime") == null) {
					reportObject.set("firstcommittime", new Date());
				}
				reportObject.set("committimes", reportObject.getInt("committimes") + 1);
			} else if (ReportStatusEnum.BACK == status) {
				reportObject.set("sendbacker", userId);
				reportObject.set("sendbacktime", new Date());
				// A new record starts its send-back count at one instead of incrementing, unlike
				// updateCtReportStatus.
				reportObject.set("sendbacktimes", 1);
			}

			// Every status, including ones without their own branch, ends up in cycletabstatus.
			reportObject.set("cycletabstatus", status.status());
			records.add(reportObject);
			reportIds.add(reportObject.getLong("id"));
		});

		// As in the other overload, an empty ctReportDyos list makes get(0) throw.
		SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray());
		return reportIds;
	}

	/**
	 * Replaces the record's report_entry rows with one row per given report, holding the report id
	 * and its template.id. An empty list returns before clearing, so existing entries survive.
	 */
	public static void creatReportEntry(DynamicObject reportObject, List<DynamicObject> dynamicObjectList) {
		if (dynamicObjectList.isEmpty()) {
			return;
		}
		DynamicObjectCollection reportEntry = reportObject.getDynamicObjectCollection("report_entry");
		reportEntry.clear();
		dynamicObjectList.forEach(dynamicObject -> {
			DynamicObject dyo = reportEntry.addNew();
			dyo.set("report", Long.valueOf(dynamicObject.getLong("id")));
			dyo.set("template", Long.valueOf(dynamicObject.getLong("template.id")));
		});
	}

	/**
	 * Builds one normal report record per template in memory with the sheet content resolved.
	 * Under a distributed lock on the six dimensions it then reuses records that already exist for
	 * those templates and saves only the rest. The returned list holds one id per template. Reused
	 * ids are appended at the end, so the order can differ from templateIds.
	 */
	public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId,
			Object entityId, Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl,
			Object userId) {
		List<Long> reportIds = new ArrayList<>();
		Date now = TimeServiceHelper.now();
		OperateOption op = OperateOption.create();
		// Option passed to the save made inside the lock.
		op.setVariableValue("updateModifyDate", "false");

		// Keyed by template id; if templateIds repeats an id, the later record replaces the
		// earlier one here while both ids stay in reportIds.
		Map<Long, DynamicObject> preRecords = new HashMap<>(templateIds.size());
		templateIds.forEach(tmpId -> {
			DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity");
			record.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
			record.set("modifier", userId);
			record.set("modifytime", now);
			record.set("template", tmpId);
			record.set("model", modelId);
			record.set("creator", userId);
			record.set("createtime", now);
			record.set("scene", sceneId);
			record.set("fyear", yearId);
			record.set("period", periodId);
			record.set("currency", currencyId);
			record.set("entity", entityId);
			record.set("reporttype", ReportType.NORMAL.index);
			// Only COMPLETE and WEAVING touch the completer fields; other statuses just set
			// reportstatus.
			if (ReportStatusEnum.COMPLETE == status) {
				record.set("completer", userId);
				record.set("completetime", new Date());
			} else if (ReportStatusEnum.WEAVING == status) {
				record.set("completer", null);
				record.set("completetime", null);
			}
			record.set("reportstatus", status.status());
			// take the sheet json/data from the template, or from the org's own template if it has one
			TemplateModel templateModel = ModelDataProvider.getTemplateModel(tmpId);
			String spreadJson = templateModel.getRptSpreadJson();
			String spreadSerial = templateModel.getRptData();
			DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(templateModel, Long.parseLong(entityId.toString()));
			SpreadManager sm = null;
			if (orgTmp != null) {
				if(!ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isSupportNewMytemplate")) {
					spreadJson = orgTmp.getString("spreadjson");
					spreadSerial = orgTmp.getString("data");
					if (StringUtils.isEmpty(spreadJson) || StringUtils.isEmpty(spreadSerial)) {
						throw new KDBizException(
								ResManager.loadKDString("后台模型数据为空。", "ReportRecordUtil_2", "fi-bcm-formplugin", new Object[0]));
					}
					sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
				}else {
					sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
					List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, LongUtil.toLong(modelId), tmpId, Long.parseLong(entityId.toString()), true);
					spreadJson = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), spreadJson);
				}
				// Both org-template paths strip the formulas that removeAccFormula handles and
				// reserialize the sheet, so data matches the edited SpreadManager.
				spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
				spreadSerial = JsonSerializerUtil.toJson(sm);
			} 

			record.set("spreadjson", spreadJson);
			record.set("data", spreadSerial);
			// The non-financial record is saved right away, before the lock, and the report record
			// points to it through nofin.
			if (TemplateServiceHelper.isNotFinTemplate(tmpId)) {
				// non-financial templates get their own linked record
				long id = GlobalIdUtil.genGlobalLongId();
				record.set("nofin", Long.valueOf(id));
				ReportServiceHelper.saveNewNofinancialRecords(id, modelId, currencyId, entityId, yearId, periodId, tmpId);
			}
			reportIds.add(record.getLong("id"));
			preRecords.put(tmpId, record);

		});
		// Done under the lock so a record created meanwhile for the same dimensions and template
		// is reused, not duplicated.
		BcmDLockUtil.lockReportEntity(modelId, sceneId, yearId, periodId, currencyId, entityId , lock->{
			// records created meanwhile by someone else are reused instead of saved again
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,template",
					new QFilter[] { QFilter.of("model = ? and scene = ? and fyear = ? and period = ? and currency = ? and entity = ?",
							modelId, sceneId, yearId, periodId, currencyId, entityId), ReportType.getFilter() });
			if (!doc.isEmpty()) {
				for (DynamicObject obj : doc) {
					long tid = obj.getLong("template");
					// For each requested template that already has a record, the prepared record
					// is dropped and its id replaced by the existing one. For example, if template
					// 5 already has record 900, the new id for 5 leaves the list and 900 is
					// appended.
					if (templateIds.contains(tid)) {
						DynamicObject remove = preRecords.remove(tid);
						if (remove != null) {
							reportIds.remove(remove.getLong("id"));
						}
						reportIds.add(obj.getLong("id"));
					}
				}
			}
			// Saves only the records still missing, then clears the map to show that the save ran.
			if(!preRecords.isEmpty()) {
				SaveServiceHelper.save(preRecords.values().iterator().next().getDataEntityType(),
						preRecords.values().toArray(), op);
				preRecords.clear();
			}
			
		});
		// A non-empty map here means the callback never reached its save, so the call fails with a
		// concurrent-editing message instead of returning unsaved ids.
		if(!preRecords.isEmpty())
		{
			throw new KDBizException(
					ResManager.loadKDString("有用户在同时操作编制记录，请稍后重试。", "ReportRecordUtil_3", "fi-bcm-formplugin", new Object[0]));
		}
		
		return reportIds;
	}

	public static List<Long> batchSaveNewReportRecords(List<Long> templateIds, Object modelId, Object currencyId,
			Object entityId, Object sceneId, Object yearId, Object periodId, ReportStatusEnum status, boolean isCsl) {
		// Convenience overload that stamps the records with the current request user.
		return batchSaveNewReportRecords(templateIds, modelId, currencyId, entityId, sceneId, yearId, periodId, status, isCsl, RequestContext.get().getUserId());
	}

	/**
	 * Changes the status of the given reports for EPM.
	 * 
	 * @param param
	 *          parameters built by getReportParamForEPM plus the target status
	 * @return succeeded and failed ids, messages and report numbers
	 */
	public static Map<String, Object> executeReportStatusToEPM(Map<String, Object> param) {
		// Missing STATUS throws here; the value is a status key resolved later by getStatusEnumBy.
		String srcItemKey = param.get(STATUS).toString();
		// Plain casts, so each value must be a Long, as getReportParamForEPM stores them.
		long modelId = (long) param.get(MODEL_ID);
		long entityId = (long) param.get(ENTITY_ID);
		long scenarioId = (long) param.get(SCENARIO_ID);
		long yearId = (long) param.get(YEAR_ID);
		long periodId = (long) param.get(PERIOD_ID);
		long currencyId = (long) param.get(CURRENCY_ID);
		long schemeId = (long) param.get(SCHEME_ID);
		Map<String, Long> templateReports = (Map<String, Long>) param.get(TEMPLATEREPORTS);
		String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
		DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree");
		DynamicObject yearDy = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree");
		DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree");
		DynamicObject currencyDy = BusinessDataServiceHelper.loadSingle(currencyId, "bcm_currencymembertree");
		// EC and DC both mean the org's own currency.
		boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyDy.getString("number"))
				|| CurrencyEnum.DC.number.equals(currencyDy.getString("number"));
		DynamicObject trueCurrency = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId, "DC");
		// A copied entity works on its source org: copyfromId 0 means no source, so orgId is
		// entityId itself; otherwise records and checks use the source org.
		IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNumber, DimTypesEnum.ENTITY.getNumber(), entityId);
		long entity = treeNode.getCopyfromId();
		long orgId = (entity == 0) ? entityId : entity;
		Map<String, Object> result = new HashMap<>(3);
		List<String> messages = new ArrayList<>(templateReports.size());
		List<Long> successId = new ArrayList<>(templateReports.size());
		List<Long> failId = new ArrayList<>(templateReports.size());
		ReportStatusEnum reportStatus = null;
		Map<String, Pair<Integer, Integer>> statusMap = new HashMap<>();
		List<Long> reportList = new ArrayList<>(templateReports.size());
		List<Long> templateList = new ArrayList<>(templateReports.size());
		List<Long> notSaveTemplateList = new ArrayList<>(templateReports.size());
		List<Long> templateIdList = templateReports.keySet().stream().map(LongUtil::toLong).collect(Collectors.toList());
		// Normalises the currency. Asking for EC/DC switches to the org's real default currency.
		// Asking for that currency explicitly, for example when the request id equals the org's DC
		// id, is treated as EC too, so the check lookups below get the same flag either way.
		if (isEcCurrency) {
			currencyId = trueCurrency.getLong("id");
			currencyDy = trueCurrency;
		} else {
			if (currencyId == trueCurrency.getLong("id")) {
				isEcCurrency = true;
			}
		}

		// Maps template id to existing record id under the normalised currency and the source org.
		Map<Long, Long> existReport = QueryReportRecordByDim(modelId, scenarioId, yearId, periodId, currencyId,
				orgId, templateIdList);

		Set<String> successReports = new HashSet<>(16);
		Set<String> failReports = new HashSet<>(16);
		Set<String> checkCHKFailReports = new HashSet<>(16);
		// Splits requested templates into ones with a record, whose report and template ids go
		// into two parallel lists, and ones without.
		for(Map.Entry<String, Long> temp:templateReports.entrySet()){
			if (!existReport.containsKey(LongUtil.toLong(temp.getKey()))) {
				notSaveTemplateList.add(LongUtil.toLong(temp.getKey()));
			} else {
				reportList.add(existReport.get(LongUtil.toLong(temp.getKey())));
				templateList.add(LongUtil.toLong(temp.getKey()));
			}
		}

		// Also fills ThreadCache with these template rows for the verify helpers.
		DynamicObjectCollection temps = getTemplateDyos(modelId, templateIdList);

		ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(srcItemKey);

		// A closed or unopened data period fails every requested template. failId then mixes
		// record ids with template ids for templates that have no record.
		if (!PeriodSettingHelper.checkPeriodStatus(modelId, treeNode.getNumber(), scenarioId, yearId, periodId,
				"datastatus")) {
			messages.add(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportRecordUtil_4", "fi-bcm-formplugin", new Object[0]));
			failId.addAll(notSaveTemplateList);
			failId.addAll(reportList);
			failReports.addAll(temps.stream().map(d->d.getString("number")).collect(Collectors.toSet()));
		} else {
			// Full rows of the existing records, used both by the checks and by the per-record
			// loop.
			QFilter filter = new QFilter("id", "in", reportList);
			DynamicObjectCollection templates = QueryServiceHelper.query("bcm_reportentity", getSelector(),
					new QFilter[] { filter });
			boolean skipCHK = (boolean) param.getOrDefault("skipChk", false);
			if (statusEnum == ReportStatusEnum.COMPLETE) {
				if (!skipCHK) {
					ICalContext ctx = new CalContext(modelNumber, treeNode.getNumber(), yearDy.getString("number"),
							periodDy.getString("number"), scenarioDy.getString("number"), currencyDy.getString("number"));
					ctx.setProperty("originalOrgId", entityId);
					ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
					// A single existing record runs the check for its template alone. Otherwise,
					// including when no record exists, one batch check runs over all requested
					// template numbers with the record rows attached.
					if (templates.size() == 1) {
						String tempNumber = templates.get(0).getString("template.number");
						ctx.setProperty("temp", tempNumber);
						ChkCheckServiceHelper.check(ctx);
					} else {
						String templateNumbers = temps.stream().map(r -> r.getString("number"))
								.collect(Collectors.joining(","));
						ctx.setProperty("batchChkTmp", templateNumbers);
						ctx.setProperty("selecttemplatelist",templates);
						ctx.setProperty("clickCheck",false);
						ChkCheckServiceHelper.check(ctx, true);
					}
				}
				// Check results for this one org and currency, read per template below through
				// getStatus.
				Set<Long> orgIds = new HashSet<>(10);
				orgIds.add(orgId);
				Map<Long, Long> orgCurr = new HashMap<>();
				orgCurr.put(orgId, currencyId);
				statusMap = ChkCheckStatusHelper.getChkStatusMap(modelId, orgIds, yearId, scenarioId, periodId, orgCurr, schemeId);
				
				DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(new HashSet<>(templateIdList), modelId,
						scenarioId, yearId, periodId, Collections.singleton(orgId));
				
				// Key is org text followed by template id. Collectors.toMap without a merge
				// function throws if two running records share that key.
				Map<String, DynamicObject> excuting2Dys = excutingRds.stream().collect(Collectors.toMap(k->k.getString("org")+k.getString("template.id"),
						v->v));
				// Values put into ThreadCache for the verify helpers called below on this thread.
				ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
				ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", MapInitHelper.ofMap(orgId, orgId));
			}

			// One pass per existing record. A non-empty message marks it failed, and anything else
			// marks it as succeeded.
			for (DynamicObject template : templates) {
				String status = template.getString("reportstatus");
				String message = null;
				Map<String, Object> temp = ReportServiceHelper.getMap(template);
				Long reportId = template.getLong("id");
				switch (statusEnum) {
				case COMPLETE:
					Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(String.valueOf(schemeId),
							String.valueOf(orgId), template.getLong("template.id"), String.valueOf(currencyId), statusMap, isEcCurrency);
					// A failed check blocks completion and also records the template under
					// checkCHKFailReports; only a passing check goes on to the normal completion
					// checks.
					if (checkresult.p1 == CheckResultenum.FAIL.getIndex()) {
						message = String.format(ResManager.loadKDString("“%s”校验检查不通过，不能执行编制完成操作。", "ReportRecordUtil_5", "fi-bcm-formplugin", new Object[0]),
								template.getString("template.name"));
						checkCHKFailReports.add(template.getString("template.number"));
					} else {
						message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, modelNumber, scenarioDy,
								yearDy, periodDy, true, null);
					}
					reportStatus = ReportStatusEnum.COMPLETE;
					break;
				// Cancelling and unweaving both end in the weaving status.
				case UNWEAVE:
				case WEAVING:
					message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy,
							true, null);
					reportStatus = ReportStatusEnum.WEAVING;
					break;
				case COMMIT:
					message = ReportServiceHelper.verifySubmitStatus(temp, status, modelId, modelNumber, scenarioDy,
							yearDy, periodDy, currencyDy, null, true, null);
					reportStatus = ReportStatusEnum.COMMIT;
					break;
				case BACK:
					message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, modelNumber, scenarioDy,
							yearDy, periodDy, currencyDy,true, null);
					reportStatus = ReportStatusEnum.BACK;
					break;
				}
				if (!StringUtil.isEmptyString(message)) {
					messages.add(message);
					failId.add(reportId);
					failReports.add(template.getString("template.number"));
					continue;
				}
				successId.add(reportId);
				successReports.add(template.getString("template.number"));
			}
			// Record creation, status update and task sync share one transaction. Any Throwable
			// rolls it back and is rethrown as KDBizException built from the cause chain.
			TXHandle tx = TX.required();
			try {
				Map<Long, DynamicObject> idDyoMap = new HashMap<>(16);
				// Template rows are indexed only when some templates lack a record, since only
				// that loop reads them; duplicate ids keep the first row.
				if (CollectionUtils.isNotEmpty(notSaveTemplateList) && CollectionUtils.isNotEmpty(temps)) {
					idDyoMap.putAll(
							temps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (k1, k2) -> k1)));
				}
				// templates without a report record yet
				for (Long templateId : notSaveTemplateList) {
					List<Long> templateIds = new ArrayList<>();
					templateIds.add(templateId);
          DynamicObject template = idDyoMap.get(templateId);
          // Requested ids not found as templates of this model are skipped and counted neither as
          // success nor failure.
          if (template == null) continue;

          // For completion a missing record is created in weaving status under the source org. Its
          // id joins successId, so the COMPLETE update below moves it to completed, and a message
          // says the report was generated automatically.
          if (statusEnum == ReportStatusEnum.COMPLETE) {
            Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(String.valueOf(schemeId),
                String.valueOf(orgId), templateId, String.valueOf(currencyId),
                statusMap, isEcCurrency);
            if (checkresult.p1 == CheckResultenum.FAIL.getIndex()) {
              messages.add(String.format(ResManager.loadKDString("“%s”校验检查不通过，不能执行编制完成操作。", "ReportRecordUtil_5", "fi-bcm-formplugin", new Object[0]),
                  template.getString("name")));
              failId.add(templateId);
              failReports.add(template.getString("number"));
              checkCHKFailReports.add(template.getString("number"));
              continue;
            }
						List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds, modelId, currencyId,
								orgId,
								scenarioDy.get("id"), yearId, periodId, ReportStatusEnum.WEAVING, false);
						successId.add(savereports.get(0));
						reportStatus = ReportStatusEnum.COMPLETE;
						messages.add(String.format(ResManager.loadKDString("“%s”:报表未编制，已自动生成报表并执行对应操作。", "ReportRecordUtil_6", "fi-bcm-formplugin", new Object[0]),
								template.get("name")));
						successReports.add(template.getString("number"));
						continue;
					}
					String message = null;
					// Other statuses are checked as if the record were unwoven, with only the
					// template name available. A failure is recorded under the template id, while
					// a pass creates no record and adds nothing to either list.
					String status = ReportStatusEnum.UNWEAVE.status();
					Map<String, Object> temp = new HashMap<>(1);
					temp.put("template.name", template.getString("name"));
					switch (statusEnum) {
					case UNWEAVE:
					case WEAVING:
						message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, modelNumber, scenarioDy, yearDy, periodDy, currencyDy,
								true, null);
						reportStatus = ReportStatusEnum.WEAVING;
						break;
					case COMMIT:
						message = ReportServiceHelper.verifySubmitStatus(temp, status, modelId, modelNumber, scenarioDy,
								yearDy, periodDy, currencyDy, null, true, null);
						reportStatus = ReportStatusEnum.COMMIT;
						break;
					case BACK:
						message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, modelNumber, scenarioDy,
								yearDy, periodDy, currencyDy,true, null);
						reportStatus = ReportStatusEnum.BACK;
						break;
					}
					if (!StringUtil.isEmptyString(message)) {
						messages.add(message);
						failId.add(templateId);
						failReports.add(template.getString("number"));
						continue;
					}

				}
				// reportStatus comes from the last assignment in the loops; every branch for one
				// statusEnum sets the same value, so all successes get one status.
				if (!successId.isEmpty()) {
					ReportServiceHelper.updateReportStatus(reportStatus, successId.toArray());
					DynamicObject[] successRec = new DynamicObject[successId.size()];
					for (int i = 0; i < successId.size(); i++) {
						// Objects carrying only the id are enough input for the task-status sync.
						DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
						report.set("id", successId.get(i));
						successRec[i] = report;
					}
					MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
				}
			} catch (Throwable e1) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 10));
			} finally {
				tx.close();
			}
		}
		// Runs on both the closed-period path and the normal path, describing every template row
		// found for the model.
		collectOpLogs(statusEnum, temps, yearDy.getString("number"), periodDy.getString("number"), treeNode.getName(), successReports, result);
		result.put(SUCCESS, successId);
		result.put(FAIL, failId);
		result.put(MESSAGE, messages);
		// Total counts requested templates, so skipped ones make success plus failure smaller. For
		// example, 3 requested with 1 success, 1 failure and 1 unknown id gives total 3, success
		// 1, fail 1.
		result.put(TOTALMESSAGE, String.format(
				ResManager.loadKDString("共%1$s条数据，其中成功%2$s条，失败%3$s条。", "ReportRecordUtil_9", "fi-bcm-formplugin", new Object[0]),
				templateReports.size(), successId.size(), failId.size()));
		result.put(SUCCESSREPORTS, successReports);
		result.put(FAILREPORTS, failReports);
		result.put(CHECKCHKFAILREPORTS, checkCHKFailReports);
		return result;
	}

	/**
	 * Adds an operation name and one description per template to result. Each description is year,
	 * period, org, template number and name, followed by the success text when the number is in
	 * successReports, else the failure text.
	 */
	public static void collectOpLogs(ReportStatusEnum statusEnum, DynamicObjectCollection temps, String yearNum,
			String periodNum, String org, Set<String> successReports, Map<String, Object> result) {
		Tuple<String, String, String> tuple = ReportStatusEnum.getOperateMessage(statusEnum);
		// no log for statuses without operation name and success/failure texts
		if (StringUtils.isEmpty(tuple.p1) || StringUtils.isEmpty(tuple.p2) || StringUtils.isEmpty(tuple.p3)) {
			return;
		}
		List<String> opDescriptions = new ArrayList<>(16);
		for (DynamicObject temp : temps) {
			String number = temp.getString("number");
			String name = temp.getString("name");
			opDescriptions.add(String.format(
					ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s，%6$s", "ReportRecordUtil_8", "fi-bcm-formplugin",
							new Object[0]),
					yearNum, periodNum, org, number, name, successReports.contains(number) ? tuple.p2 : tuple.p3));
		}
		result.put(OPNAME, tuple.p1);
		result.put(OPDESCRIPTIONS, opDescriptions);
	}

	/**
	 * Writes the operation logs collected by collectOpLogs; failures are ignored.
	 * 
	 * @param modelId
	 *          model id
	 * @param result
	 *          result map holding the operation name and descriptions
	 * @param isEPM
	 *          whether the call comes from EPM
	 */
	public static void batchWriteLogs(long modelId, Map<String, Object> result, boolean isEPM) {
		// Any Exception from writing, including one caused by missing log entries, is swallowed so
		// the caller's status change stands.
		try {
			OperationLogUtil.batchWriteOperationLog((String) result.get(OPNAME),
					(List<String>) result.get(OPDESCRIPTIONS), modelId, "bcm_report_list", isEPM);
		} catch (Exception e) {
		}
	}

	/**
	 * Queries the requested templates within the model and, when any are found, also puts an
	 * id-to-row map into ThreadCache under the key shown.
	 */
	private static DynamicObjectCollection getTemplateDyos(long modelId, List<Long> ids) {
		QFilter filter2 = new QFilter("model", "=", modelId);
		filter2.and(new QFilter("id", "in", ids));
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_templateentity",
				"id,name,number,ischeckstatus,uncheckentity", new QFilter[] { filter2 });
		if(CollectionUtils.isNotEmpty(query)) {
			Map<Long, DynamicObject> id2Tmps = query.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v));
			ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger", id2Tmps);
		}
		return query;
	}

	/**
	 * Matches records on all six dimension ids plus the template list. When a template has several
	 * records, the merge keeps the first one returned.
	 */
	private static Map<Long, Long> QueryReportRecordByDim(Long modelId, Long scenarioId, Long yearId, Long periodId,
			Long currencyId, Long entityId, List<Long> tempIds) {
		QFBuilder qfByDim = new QFBuilder();
		qfByDim.add("model_id", "=", modelId);
		qfByDim.add("scene_id", "=", scenarioId);
		qfByDim.add("fyear_id", "=", yearId);
		qfByDim.add("period_id", "=", periodId);
		qfByDim.add("currency_id", "=", currencyId);
		qfByDim.add("entity_id", "=", entityId);
		qfByDim.add("template_id", "in", tempIds);
		DynamicObjectCollection result = QueryServiceHelper.query("bcm_reportentity",
				"id,template_id", qfByDim.toArray());
		return result.stream().collect(Collectors.toMap(x -> x.getLong("template_id"),
				x -> x.getLong("id"), (v1, v2) -> v1));
	}
	
	
	/**
	 * Fields read by ReportServiceHelper.getMap and by the per-record loop in
	 * executeReportStatusToEPM.
	 */
	private static String getSelector() {
		return "id,template.id,template.number,template.name,model.number,model.id,reportstatus,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,entity,template";
	}

	/**
	 * Dimension ids are read by member-tree entity name; a missing key makes unboxing throw.
	 * Creates, or reuses under the lock, a weaving record for the template and returns it fully
	 * loaded, or null if no id came back.
	 */
	public static DynamicObject getReportRecordDyo(long templateId, Object modelId, Map<String, Long> filterMap, boolean isCsl) {
		long currencyId = filterMap.get("bcm_currencymembertree");
		long entityId = filterMap.get("bcm_entitymembertree");
		long sceneId = filterMap.get("bcm_scenemembertree");
		long yearId = filterMap.get("bcm_fymembertree");
		long periodId = filterMap.get("bcm_periodmembertree");
		List<Long> ids = batchSaveNewReportRecords(Collections.singletonList(templateId), modelId, currencyId, entityId, sceneId, yearId, periodId, ReportStatusEnum.WEAVING, isCsl, RequestContext.get().getUserId());
		if(!ids.isEmpty()){ return BusinessDataServiceHelper.loadSingle(ids.get(0), "bcm_reportentity"); }
		return null;
	}

}
