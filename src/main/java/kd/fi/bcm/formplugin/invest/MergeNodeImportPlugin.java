/*
 * Validates and saves one imported row of merge-data-source settings for a consolidation node, per
 * model, scenario, fiscal year, period and organization. Before each row is saved,
 * beforeImportData runs a chain of validators that resolve member numbers to ids and store them in
 * instance fields. It then checks submission status, write permission, period status and the
 * scenario's applicable periods. importData reads those same fields: it loads any existing
 * bcm_mergesetentity record and passes the organization-to-source mapping to MergeControlHelper
 * inside a transaction. Every outcome is also written to the operation log.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;

public class MergeNodeImportPlugin  implements IImportPlugin, IOperationLog {
	private static final String NUMBER = "number";
	private static final String SHOWNUMBER = "shownumber";
	private final static String MODEL = "model";
	private final static String SCENA = "scenario";
	private final static String PERIOD = "period";
	private final static String YEAR = "year";
	private final static String ORG = "org";
	public final static String BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * The ids of the model, scenario, fiscal year and period for the current row are set by the
	 * validators in beforeImportData. They stay unchanged if validation stops before reaching
	 * them, so they are only reliable after that method returned true.
	 */
	private Long model;
	private Long scenario;
	private Long year;
	private Long period;
	/**
	 * Holds the bcm_mergesetentity record for the current row. isExist reassigns it each time it
	 * runs, and it is null when no record matches the unique filter.
	 */
	private DynamicObject creator;
	private String orgNumb;
	/**
	 * orgId is the entity member's own id and is used for permission, submission and save calls.
	 * orgbaseId is the copy-from id when one exists and is used for the org field of the record.
	 */
	private Long orgId;
	private Long orgbaseId;
	private String modelnumber;
	/**
	 * A shared list that addNew and override return when they refuse a row.
	 */
	private List<Object> emptyList = new ArrayList<>();
	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "MergeStructImportPlugin_2", BCM_FORMPLUGIN);
	}
	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "MergeStructImportPlugin_1", BCM_FORMPLUGIN);
	}
	private String getOperationImport() {
		return ResManager.loadKDString("导入", "MergeStructImportPlugin_0", BCM_FORMPLUGIN);
	}
	/**
	 * Collects the validation message for the current row. Each check stops the chain on its first
	 * failure, so a failing row leaves at most one message here.
	 */
	private StringBuffer errorMessage = new StringBuffer();
	@Override
	public void init(Map<String, Object> importParams) {
		IImportPlugin.super.init(importParams);

	}

	/**
	 * Runs the checks in order: required fields, then submission status, then permission and
	 * period status, then the scenario's applicable periods. The && chain stops at the first
	 * failure, so later checks can rely on the ids set by earlier ones.
	 */
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		// 1. 必填数据校验
		// 2. 校验合并节点是否已提交
		// 3. 校验组织权限、期间状态及情景适用期间
		if(this.checkRequiredParams(data) && this.checkMergeNoSubmit(data) && this.checkEntityPerm(data) && this.checkScenePeriod()) {
			return true;
		}else {
			importlogs.add(new ImportLog(errorMessage.toString()));
			// Emptying the buffer keeps this row's message from being added again to the next
			// failing row's log.
			errorMessage.delete(0, errorMessage.length());
			this.writeOperationLog(getOperationImport(), getOperationStstusFail());
			return false;
		}
	}

	/**
	 * Always takes the add-or-overwrite path. The row counts as failed when importlogs holds any
	 * entry after saving, including one added by saveData's catch block.
	 */
	@Override
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option,
								   List<ImportLog> importlogs) {
		List list =null;
        list = overrideNew(data, option, importlogs);
		if(importlogs.size()>0) {
			this.writeOperationLog(getOperationImport(), getOperationStstusFail());
		} else {
			this.writeOperationLog(getOperationImport(), getOperationStstusSuccess());
		}
		return list;
	}
	/**
	 * 判断数据是否已存在
	 *
	 * @param data
	 * @return
	 */
	private boolean isExist(Map<String, Object> data) {
		String selectField="id,org,model,scenario,year,period,modifier,modifytime,mergedatasource";
		// The unique filter matches on model, scenario, year, period and orgbaseId, so at most the
		// first matching record is loaded into creator.
		creator = BusinessDataServiceHelper.loadSingle("bcm_mergesetentity",selectField, this.getUniqueFilters(data));
		if (creator != null) {
			return true;
		} else
			return false;
	}

	/**
	 * 新增
	 *
	 * @param data
	 * @param option
	 * @param importlogs
	 * @return
	 */
	private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		// Add-only mode: a row whose record already exists is logged as an error with the
		// organization number and not saved.
		if (this.isExist(data)) {
			importlogs.add(new ImportLog(String.format(
					ResManager.loadKDString("本条组织为[%s]的数据已存在,不支持新增！", "MergeNodeImportPlugin_3", BCM_FORMPLUGIN),
					orgNumb)));
			return emptyList;
		} else {
			return this.saveData(data,importlogs);
		}
	}

	/**
	 * 覆盖
	 *
	 * @param data
	 * @param option
	 * @param importlogs
	 * @return
	 */
	private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		// Overwrite-only mode: a row with no existing record is rejected, which is the reverse of
		// addNew.
		if (!this.isExist(data)) {
			importlogs.add(new ImportLog(String.format(
					ResManager.loadKDString("本条组织为[%s]的数据不存在,不支持覆盖！", "MergeNodeImportPlugin_4", BCM_FORMPLUGIN),
					orgNumb)));
			return emptyList;
		} else {
			return this.saveData(data,importlogs);
		}
	}
	/**
	 * 新增和覆盖
	 *
	 * @param data
	 * @param option
	 * @param importlogs
	 * @return
	 */
	private List<Object> overrideNew(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		// The return value is ignored. The call only refreshes creator, so that saveData either
		// reuses the stored record or builds a new one.
		this.isExist(data);
		return this.saveData(data,importlogs);
	}
	/**
	 * 保存实体
	 * @param data
	 * @return
	 */
	private List<Object> saveData(Map<String, Object> data,List<ImportLog> importlogs) {
		List<Object> success = new ArrayList<>();
		// A new record is stamped with the resolved ids. Here org takes orgbaseId, so a copied
		// entity member 200 whose copy-from id is 100 gets org 100.
		if(creator == null) {
			creator = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
			creator.set("model", model);
			creator.set("scenario", scenario);
			creator.set("year", year);
			creator.set("period", period);
			creator.set("org", orgbaseId);
		}
		
		creator.set("mergedatasource",data.get("mergedatasource"));
		creator.set("modifier", RequestContext.get().getUserId());
		creator.set("modifytime", TimeServiceHelper.now());
		// The map passed to MergeControlHelper is keyed by orgId, not orgbaseId, and holds only
		// this row's organization and its merge data source.
		Map<Long,String> dataMap = new HashMap<Long, String>();
		dataMap.put(orgId, (String)data.get("mergedatasource"));
		// TX.required joins or opens a transaction. On an exception it is marked for rollback
		// before the handle closes.
		try (TXHandle tx = TX.required()) {
			try {
				Object[]	successIds=null;
				successIds = MergeControlHelper.saveMergeDataSet(model,scenario,year,period,dataMap);
				// The first returned object's id is reported as the saved id. When the helper
				// returns an empty array, the org id of creator is reported instead.
				if(successIds.length>0) {
					success.add(((DynamicObject) successIds[0]).get("id"));
				}else {
					success.add(creator.get("org.id"));
				}
			} catch (Exception e) {
				// The exception text becomes the row's import log entry, and null is returned, so
				// importData then logs a failure.
				importlogs.add(new ImportLog(e.getMessage()));
				tx.markRollback();
				return null;
			}
		}
		return success;
	}

	private QFilter[] getUniqueFilters(Map<String, Object> data) {
		QFilter qf = new QFilter(MODEL,QCP.equals, model);
		qf.and(SCENA, QCP.equals, scenario);
		qf.and(YEAR, QCP.equals, year);
		qf.and(PERIOD, QCP.equals, period);
		qf.and(ORG, QCP.equals, orgbaseId);
		return new QFilter[] { qf };
	}
	/**
	 * validateModel must run first, because it sets modelnumber, which all later lookups use. The
	 * order also means the entity check sees the model of the current row.
	 */
	private boolean checkRequiredParams(Map<String, Object> data) {
		//数据空值校检
		return validateModel(data) && volidateScenario(data) && volidateYear(data) && volidatePeriod(data) && volidateEntity(data) && volidateMergeSet(data);
	}

	private boolean checkEntityPerm(Map<String, Object> data) {
		// Write permission is checked on the entity dimension of the model for the single orgId,
		// using the bcm_entitymembertree permission data.
		boolean checkOrgMemberIsReadWrite = checkOrgMemberIsReadWrite(String.valueOf(this.orgId));
		if (!checkOrgMemberIsReadWrite) {
			errorMessage.append(ResManager.loadKDString("组织无权操作！", "MergeNodeImportPlugin_0", BCM_FORMPLUGIN));
			return false;
		}
		boolean checkOrgPeriodOpen = this.checkOrgPeriodOpen(model, this.orgId, scenario, year, period);
		if (!checkOrgPeriodOpen) {
			// The node is looked up again here only to get its number for the message.
			IDNumberTreeNode node = MemberReader.findEntityMemberById(model, this.orgId);
			errorMessage.append(String.format(
					ResManager.loadKDString("组织%s数据期间已关闭或未开启，无法进行操作。", "MergeNodeImportPlugin_6", BCM_FORMPLUGIN),
					node.getNumber()));
			return false;
		} else {
			return true;
		}
	}
	private boolean checkOrgMemberIsReadWrite(String orgId) {
		long dimensionId = MemberReader.getDimensionIdByNum(this.model, PresetConstant.ENTITY_DIM);
		return PermissionServiceImpl.getInstance(this.model)
				.isAllWritePerm(dimensionId, "bcm_entitymembertree",
						Sets.newHashSet(new Long[] { LongUtil.toLong(orgId) }));
	}
	private boolean checkOrgPeriodOpen(Long modelId, Long orgId, Long scenarioId, Long fyId, Long periodId) {
		IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
		// Returns false only when the entity member is found and its datastatus period check
		// fails. An entity id that cannot be found is treated as open.
		return IDNumberTreeNode.NotFoundTreeNode != node && !PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenarioId, fyId, periodId, "datastatus") ? Boolean.FALSE : Boolean.TRUE;
	}
	private boolean checkMergeNoSubmit(Map<String, Object> data) {
		Map<Long, McStatus> mcStatusMap = InvestServiceHelper.filterSubmitNode(this.model, this.scenario, this.year,
				this.period, Sets.newHashSet(new Long[] { this.orgId }));
		// filterSubmitNode returns the nodes among the given set that are submitted or archived. A
		// null or empty map lets the row pass.
		if (mcStatusMap != null && mcStatusMap.size() > 0) {
			// 添加到错误信息
			errorMessage.append(ResManager.loadKDString("智能合并节点状态已提交或已归档。",
					"MergeNodeImportPlugin_1", BCM_FORMPLUGIN));
			return false;
		}
		return true;
	}
	
	private boolean volidateMergeSet(Map<String, Object> data) {
		boolean result = true;
		String mergedatasource =  (String) data.get("mergedatasource");
		// A null, empty or whitespace-only merge data source is rejected.
		if(StringUtils.isBlank(mergedatasource)) {
			errorMessage.append(ResManager.loadKDString("合并数据来源不能为空！", "MergeNodeImportPlugin_2", BCM_FORMPLUGIN));
			result = false;
		}
		return result;
	}
	private boolean volidateEntity(Map<String, Object> data) {
		boolean result = true;
		if (data.get(ORG) == null) {
			errorMessage.append(ResManager.loadKDString("组织编码不能为空！", "MergeStructImportPlugin_7", BCM_FORMPLUGIN));
			result = false;
		} else {
			String orgnumb = (String )((JSONObject) data.get(ORG)).get(NUMBER);
			// Only the organization number is trimmed before lookup. Scenario, year and period
			// numbers are used exactly as imported.
			this.orgNumb = orgnumb.trim();
			IDNumberTreeNode entityMember = MemberReader.findEntityMemberByNum(modelnumber, orgNumb);
			if (IDNumberTreeNode.NotFoundTreeNode.equals(entityMember)) {
				errorMessage.append(String.format(
						ResManager.loadKDString("当前体系组织编码[%s]不存在！", "MergeStructImportPlugin_19", BCM_FORMPLUGIN),
						orgNumb));
				result = false;
			} else {
				// For example, a member with id 200 and copy-from id 100 gives orgbaseId 100 and
				// orgId 200. A copy-from id of null or 0 gives orgbaseId 200.
				this.orgbaseId = entityMember.getCopyfromId() !=null && !entityMember.getCopyfromId().equals(0L)? entityMember.getCopyfromId(): entityMember.getId();
				this.orgId=entityMember.getId();
			}
		}
		return result;
	}
	private boolean volidatePeriod(Map<String, Object> data) {
		boolean result = true;
		if (data.get(PERIOD) == null) {
			errorMessage.append(ResManager.loadKDString("期间不能为空！", "MergeStructImportPlugin_26", BCM_FORMPLUGIN));
			result = false;
		} else {
			JSONObject periodJson = (JSONObject) data.get(PERIOD);
			String periodnum = (String )periodJson.get(NUMBER);
			// Period, year and scenario numbers are resolved inside the model found by
			// validateModel. A NotFoundTreeNode result means the number is unknown in that model.
			IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelnumber, periodnum);
			if (IDNumberTreeNode.NotFoundTreeNode.equals(periodMember)) {
				errorMessage.append(
						String.format(ResManager.loadKDString("期间[%s]不存在！", "MergeStructImportPlugin_18", BCM_FORMPLUGIN),
								periodnum));
				result = false;
			} else {
				this.period = periodMember.getId();
			}
		}
		return result;
	}
	private boolean volidateYear(Map<String, Object> data) {
		boolean result = true;
		if (data.get(YEAR) == null) {
			errorMessage.append(ResManager.loadKDString("财年不能为空！", "MergeStructImportPlugin_23", BCM_FORMPLUGIN));
			result = false;
		} else {
			JSONObject yearJson = (JSONObject) data.get(YEAR);
			String yearnum = (String )yearJson.get(NUMBER);
			IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelnumber, yearnum);
			if (IDNumberTreeNode.NotFoundTreeNode.equals(fyMember)) {
				errorMessage.append(
						String.format(ResManager.loadKDString("财年[%s]不存在！", "MergeStructImportPlugin_17", BCM_FORMPLUGIN),
								yearnum));
				result = false;
			} else {
				this.year = fyMember.getId();
			}
		}
		return result;
	}
	private boolean volidateScenario(Map<String, Object> data) {
		boolean result = true;
		if (data.get(SCENA) == null) {
			errorMessage.append(ResManager.loadKDString("情景不能为空！", "MergeStructImportPlugin_22", BCM_FORMPLUGIN));
			result = false;
		} else {
			JSONObject scenarioJson = (JSONObject) data.get(SCENA);
			String scenarionum = (String )scenarioJson.get(NUMBER);
			IDNumberTreeNode scenaMember = MemberReader.findScenaMemberByNum(modelnumber, scenarionum);
			if (IDNumberTreeNode.NotFoundTreeNode.equals(scenaMember)) {
				errorMessage.append(
						String.format(ResManager.loadKDString("情景[%s]不存在！", "MergeStructImportPlugin_16", BCM_FORMPLUGIN),
								scenarionum));
				result = false;
			} else {
				this.scenario = scenaMember.getId();
			}
		}
		return result;
	}
	private boolean validateModel(Map<String, Object> data) {
		boolean result = true;
		if (data.get(MODEL) == null) {
			errorMessage.append(ResManager.loadKDString("体系不能为空！", "MergeStructImportPlugin_25", BCM_FORMPLUGIN));
			result = false;
		} else {
			JSONObject modelJson = (JSONObject) data.get(MODEL);
			String shownumber = (String )modelJson.get(SHOWNUMBER);
			// Any exception from either lookup is reported as a model that does not exist, with
			// the imported show number in the message.
			try {
				this.modelnumber = MemberReader.findModelNumberByShowNum(shownumber);
				this.model = MemberReader.findModelIdByNum(modelnumber);
			} catch (Exception e) {
				errorMessage.append(
						String.format(ResManager.loadKDString("体系[%s]不存在！", "MergeStructImportPlugin_14", BCM_FORMPLUGIN),
								shownumber));
				result = false;
			}
		}
		return result;
	}
	/**
	 * 写操作日志
	 *
	 * @param opName
	 *            操作名称
	 * @param result
	 *            操作结果
	 */
	public void writeOperationLog(String opName, String result) {
		// The description is the operation name followed by the result, for example the import
		// label followed by the success label.
		String opDescription = opName + result;
		this.writeLog(opName, opDescription);
	}
	@Override
	public String getBizEntityNumber() {
		return null;
	}
	@Override
	public String getBizAppId() {
		return null;
	}
	/**
	 * 写操作日志
	 *
	 * @param opName
	 *            操作名称
	 * @param opDescriotion
	 *            操作描述
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// Entries go under the bcm_invrelation_search entity. When no model has been resolved yet,
		// the model is logged as null.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName,
				opDescriotion == null ? null : opDescriotion, this.model == null ? null : this.model, "bcm_invrelation_search");
		logService.addLog(logInfo);
	}
	private boolean checkScenePeriod() {
		// The check is skipped, and passes, when the model, scenario or period id is null or 0.
		if (!Objects.isNull(model) && !model.equals(0L) && !Objects.isNull(scenario) && !scenario.equals(0L)
				&& !Objects.isNull(period) && !period.equals(0L)) {
			IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(model, scenario);
			String sceneNumber = sceneMember.getNumber();
			List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(model,
					Collections.singletonList(sceneNumber)).getOrDefault(sceneNumber, Collections.emptyList());
			if (!periodIds.contains(period)) {
				errorMessage
						.append(String.format(ResManager.loadKDString("源期间%1$s不存在于“源情景%2$s”的适用期间。",
								"MergeNodeImportPlugin_5", BCM_FORMPLUGIN),
								MemberReader.findPeriodMemberById(model, period).getNumber(), sceneNumber));
				return false;
			}
		}
		return true;
	}

    
}
