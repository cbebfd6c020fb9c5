/*
 * Imports business rules for one model from an exported text file. Each rule is a block of
 * {Key}value property lines followed by either a script or a JSON list of configured logic steps.
 * importBizRule splits the file and loads the existing rule codes and names.
 * buildAllBizRuleAndProcess then checks each block and fills three shared collections: rule
 * objects, rule-to-process links and template allocations. saveRuleAndProcess deletes the rows
 * that the import type says to replace and saves the three collections in one transaction. The
 * import type and the ids of existing rules matched by code are kept on the instance and decide
 * which blocks are skipped and which rows are deleted.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentCopySource;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponentScope;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleIfCondition;
import kd.fi.bcm.business.bizrule.logicconfig.expression.BizRuleScope;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunction;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionClear;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionCopy;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionRuns;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionV;
import kd.fi.bcm.business.dimension.helper.ImportJsonServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleImportTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;
import kd.fi.bcm.common.enums.rule.OutputLogEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务规则导入服务
 */
public class BizRuleImportService {

	private final WatchLogger log = BcmLogFactory.getWatchLogInstance(BizRuleImportService.class);
	/**
	 * Line separator used when assembling the header comment of generated config scripts.
	 */
	private final String lineSp = System.lineSeparator();
	/**
	 * 导入类型
	 */
	private final String importType;
	/**
	 * 更新规则的ID
	 */
	private final List<Long> updateBizRuleId = new ArrayList<>();

	/**
	 * The import type code is compared with the NEW and UPDATE codes of BizRuleImportTypeEnum; any
	 * other value makes the save step replace every existing rule of the model.
	 */
	public BizRuleImportService(String importType) {
		this.importType = importType;
	}

	/**
	 * 导入业务规则
	 *
	 * @param formView
	 * @param url
	 * @return 错误信息
	 */
	public String importBizRule(IFormView formView, String url) {
		// Stays null on success; callers get an error text instead of an exception, because format
		// errors and any exception from building or saving are both turned into this message.
		String errMsg = null;
		// The cast unboxes the parameter, so modelId must arrive as a Long object; userId is
		// parsed from its string form instead.
		long modelId = (long) formView.getFormShowParameter().getCustomParam("modelId");
		long userId = Long.parseLong(formView.getFormShowParameter().getCustomParam("userId").toString());

		String json = ImportJsonServiceHelper.loadTextFileString(url);
		// Normalises line breaks to the platform separator, since every later split uses marker
		// lines that end with that separator.
		json = json.replaceAll("\\r\\n|\\n|\\n\\r", System.lineSeparator());
		// Element 0 is whatever precedes the first property marker and is ignored; each later
		// element holds one rule's properties and content.
		String[] data = json.split(  "//----------------------------规则属性定义----------------------------" + System.lineSeparator());
		// A single element means the first marker wording was not found, so the alternate marker
		// wording is tried.
		if (data.length == 1) {
			data = json.split("//----------------------------规则脚本属性定义----------------------------" + System.lineSeparator());
		}
		// Fewer than two pieces means neither marker occurs, so there is no rule to read.
		if (data.length < 2) {
			errMsg = ResManager.loadKDString("文件格式有误。请参考导出的文件格式。", "BizRuleImportHelper_0", "fi-bcm-formplugin");
		} else {
			// A validation error in any block stops the import before anything is written, since
			// saving starts only after every block has been built.
			try {
				// 1. 导入前准备动作
				DynamicObject[] bizRuleArray = new DynamicObject[data.length - 1];
				List<DynamicObject> processList = new ArrayList<>(10);
				List<DynamicObject> locateSet = new ArrayList<>(10);
				// Collects the codes seen so far in this file, to reject a code repeated within
				// it.
				List<String> ruleNumberList = new ArrayList<>(data.length - 1);
				// Must run before building: it also caches the existing rule names under modelId,
				// which the build step reads for NEW imports.
				Map<String, Long> existRuleMap = getExistRuleMap(modelId);
				// 2. 循环规则 构建业务规则单据
				buildAllBizRuleAndProcess(modelId, userId, data, bizRuleArray, processList, locateSet, existRuleMap, ruleNumberList);
				// 3. 保存
				saveRuleAndProcess(modelId, bizRuleArray, processList, locateSet, existRuleMap);
			} catch (Exception e) {
				// The full exception is logged, while only its message is returned to the form.
				log.error(String.format(ResManager.loadKDString("导入业务规则异常：%s", "BizRuleImportHelper_22", "fi-bcm-formplugin"), e));
				errMsg = String.format(ResManager.loadKDString("规则导入失败异常：%s", "BizRuleImportHelper_29", "fi-bcm-formplugin"), e.getMessage());
			}
		}
		return errMsg;
	}

	/**
	 * 获取现有规则map
	 * @param modelId
	 * @return Map<String, Long>
	 */
	private Map<String, Long> getExistRuleMap(long modelId) {
		DynamicObjectCollection allExistRuleArray = getAllBizRuleFromDB(modelId);
		// Codes map to ids so matched rules keep their id; names go to a separate list for
		// duplicate checks.
		Map<String, Long> existRuleMap = new HashMap<>(allExistRuleArray.size());
		List<String> existRuleNames = new ArrayList<>();
		for (DynamicObject rule : allExistRuleArray) {
			existRuleMap.put(rule.getString("number"), rule.getLong("id"));
			existRuleNames.add(rule.getString("name"));
		}
		// Passes the existing names to buildAllBizRuleAndProcess through the thread cache rather
		// than through a parameter.
		ThreadCache.put(modelId, existRuleNames);
		return existRuleMap;
	}

	/**
	 * 从数据库中取所有数据
	 *
	 * @param modelId
	 * @return DynamicObjectArray
	 */
	private DynamicObjectCollection getAllBizRuleFromDB(long modelId) {
		String selectField = "id,number,name";
		QFBuilder ruleBuilder = new QFBuilder();
		ruleBuilder.add(  "model", "=", modelId);
		// Only rules not flagged as deleted count as existing, so the codes of soft-deleted rules
		// are treated as new.
		ruleBuilder.add(  "deletestatus", "=", "0");
		return QueryServiceHelper.query(  "bcm_bizruleentity",  selectField, ruleBuilder.toArray());
	}

	/**
	 * 构建所有规则
	 *
	 * @param modelId
	 * @param userId
	 * @param data 规则数据
	 * @param bizRuleArray 业务规则
	 * @param processList 过程列表
	 * @param locateList 模版列表
	 * @param existRuleMap 已经存在的规则
	 * @param ruleNumberList
	 */
	private void buildAllBizRuleAndProcess(long modelId, long userId, String[] data, DynamicObject[] bizRuleArray,
										   List<DynamicObject> processList,List<DynamicObject> locateList, Map<String, Long> existRuleMap,
										   List<String> ruleNumberList){
		// Process dimension id, stored on every rule-to-process link built below.
		long processDimensionId = BizRuleUtil.getProcessDimensionId(modelId);
		// 这里要把模板也查出来，比对模板编码，合计模板，投资模板，附表模板的code 和id 做map，然后给模板的id 赋值。
		Map<String, Long> templateNumberAndIdMap = BizRuleUtil.getAllTemplateNumberAndIdMap(modelId);
		// 获取模板编码和模板id
		Map<String, Long> invTemplateNumberAndIdMap = BizRuleUtil.getAllInvTemplateNumberAndIdMap(modelId);

		// 已经存在的名
		List<String> ruleNameList = new ArrayList<>(data.length - 1);
		// For NEW imports, names must not clash with existing rules, so the list starts from the
		// cached existing names; for other types, only names repeated within the file are
		// rejected.
		if (BizRuleImportTypeEnum.NEW.getCode().equals(importType) && ThreadCache.get(modelId) != null) {
			ruleNameList = (List<String>) ThreadCache.get(modelId);
		}
		//已经存在的过程
		Map<String, Long> processMap = getAllProcess(modelId);
		// Starts at 1 to skip the text before the first marker; i also becomes the rule's
		// execution order and its slot i-1 in bizRuleArray.
		for (int i = 1; i < data.length; i++) {
			// rule[0] holds the property lines and rule[1] holds the script or JSON content; a
			// second content marker would produce more than two parts and be rejected.
			String[] rule = data[i].split("//------------------------------规则内容------------------------------" + System.lineSeparator());
			if (rule.length == 1) {
				rule = data[i].split("//------------------------------规则脚本内容------------------------------" + System.lineSeparator());
			}
			if (rule.length != 2) {
				// The whole block is echoed in the message so it can be located in the file.
				throw new KDBizException(String.format(ResManager.loadKDString("脚本规则格式有误：%s", "BizRuleImportHelper_1", "fi-bcm-formplugin"), data[i]));
			}
			Map<String, String> paramMap = new HashMap<>(8);
			// 检查参数
			validateRuleParam(paramMap,rule[0]);
			// 编码相同，取原有id ，替换原来的数据
			long ruleId = getRuleId(existRuleMap, paramMap);
			//当导入为“新增”时，若编码已经存在，则不做任何操作。
			if (!(BizRuleImportTypeEnum.NEW.getCode().equals(importType) && updateBizRuleId.contains(ruleId))) {
				// 构建业务规则
				buildBizRuleObject(ruleId, modelId, userId, ruleNumberList, paramMap, rule[1], i, bizRuleArray, ruleNameList);
				// 构建规则和过程关系
				setProcessAndOrder(paramMap, paramMap.get("RuleCode"), processList, processDimensionId, processMap, ruleId, modelId);
				//当模版不为空且模版页签动作不为空时，才塞值。
				if (StringUtils.isNotEmpty(paramMap.get("Templates")) && StringUtils.isNotEmpty(paramMap.get("TemplateAction"))) {
					// 模板的处理，权益类型使用投资模板
					boolean isInv = BizRuleExecuteTypeEnum.getEnumByShowNumber(paramMap.get("ExecuteType")) == BizRuleExecuteTypeEnum.EQUITY_ONLY;
					// Equity-only rules look their templates up among investment templates and
					// store them in papertemplate instead of template.
					setRuleTemplateAllocation(paramMap.get("Templates"),paramMap.get("TemplateAction") ,isInv ? invTemplateNumberAndIdMap : templateNumberAndIdMap, locateList, ruleId, modelId, userId,isInv);
				}
			}
		}

	}

	/**
	 * 模板的分配，一个规则对应多个模板，对应多个模板动作
	 *
	 * @param templates 模板编码
	 * @param templateAction 动作
	 * @param templateNumberAndIdMap 模板和id 的集合
	 * @param locateList 模板分配数据包
	 * @param ruleId 业务规则id
	 * @param modelId 模型id
	 * @param userId 用户id
	 * @param isInv 是否投资模板
	 */
	private void setRuleTemplateAllocation(String templates,String templateAction, Map<String, Long> templateNumberAndIdMap, List<DynamicObject> locateList, long ruleId, long modelId, long userId,boolean isInv) {
		// Templates and actions pair up by position. For example, Templates "T1;T2" with
		// TemplateAction "Save,Open;Open" gives T1 both save and open triggers and T2 only open.
		// validateRuleParam has already ensured both lists have the same length.
		String[] templateArray = templates.split(";");
		String[] templateActionArray = templateAction.split(";");

		for (int i = 0 ; i < templateArray.length; i++ ) {
			String tmpNumber = templateArray[i];

			Long tmpId = templateNumberAndIdMap.get(tmpNumber);
			// Template numbers not found in the model, or mapped to a non-positive id, are skipped
			// without failing the import.
			if (tmpId != null && tmpId > 0) {
				String currentTmpAction = templateActionArray[i];
				Set<String> actionSet = new HashSet<>(16);
				// An empty action entry yields an empty set, so both triggers become false.
				if (StringUtils.isNotEmpty(currentTmpAction)) {
					String[] split = currentTmpAction.split(",");
					for(String action: split) {
						actionSet.add(action.trim());
					}
				}
				// One allocation row is created per matched template, each with execseq 1.
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
				dynamicObject.set("model", modelId);
				dynamicObject.set("creator", userId);
				dynamicObject.set("createdate", TimeServiceHelper.now());
				dynamicObject.set("modifier", userId);
				dynamicObject.set("modifydate", TimeServiceHelper.now());
				dynamicObject.set("execseq", "1");
				dynamicObject.set(isInv? "papertemplate" : "template", tmpId);
				dynamicObject.set("bizrule", ruleId);
				// Action names are matched case-sensitively after trimming, so "save" would not
				// set the flag.
				dynamicObject.set("execwhensave", actionSet.contains("Save") ? Boolean.TRUE : Boolean.FALSE);
				dynamicObject.set("execwhenopen", actionSet.contains("Open") ? Boolean.TRUE : Boolean.FALSE);
				locateList.add(dynamicObject);
			}
		}
	}

	/**
	 * 确认业务规则唯一id
	 *
	 * @param existRuleMap 已经存在的规则
	 * @param paramMap 新的规则集合
	 * @return BizRule ID
	 */
	private long getRuleId(Map<String, Long> existRuleMap, Map<String, String> paramMap) {
		// Codes are compared exactly as written; a matched id is recorded in updateBizRuleId,
		// which later drives both NEW-mode skipping and the UPDATE delete filter.
		Long ruleId = existRuleMap.get(paramMap.get("RuleCode"));
		if (ruleId != null) {
			updateBizRuleId.add(ruleId);
			return ruleId;
		}
		// An unmatched code gets a fresh global id, so the new rule, its process links and its
		// allocations can share it before anything is saved.
		return GlobalIdUtil.genGlobalLongId();
	}

	/**
	 * 保存数据到数据库
	 * @param modelId
	 * @param bizRuleArray
	 * @param processList
	 * @param locateList
	 * @param existRuleMap
	 */
	private void saveRuleAndProcess(long modelId, DynamicObject[] bizRuleArray, List<DynamicObject>processList, List<DynamicObject>locateList, Map<String, Long>existRuleMap) {
		// All deletes and saves share one transaction; the catch marks it for rollback, so a
		// failure in any step leaves the old rules in place.
		try (final TXHandle tx = TX.required()) {
			try{
				// 1. 删除原有数据，包括业务规则，业务规则和过程关系
				if (existRuleMap.size() > 0) {
					QFilter modelFilter = new QFilter("model", "=", modelId);
					// Links and allocations are deleted first, then the rules; each filter adds
					// the rows of rules flagged as deleted to the set chosen by import type.
					QFilter bizRuleFilter = getSingleFilter(existRuleMap, "bizrule").or("bizrule.deletestatus", "=", "1");
					DeleteServiceHelper.delete("bcm_bizrulealloprocess", new QFilter[]{modelFilter, bizRuleFilter});
					DeleteServiceHelper.delete("bcm_brallocateentity", new QFilter[]{modelFilter, bizRuleFilter});
					QFilter idFilter = getSingleFilter(existRuleMap, "id").or("deletestatus", "=", "1");
					DeleteServiceHelper.delete("bcm_bizruleentity", new QFilter[]{modelFilter, idFilter});
				}
				// Slots left null by rules skipped in NEW mode are dropped here.
				List<DynamicObject> list = new ArrayList<>();
				for (DynamicObject dynamicObject : bizRuleArray) {
					if (dynamicObject != null) {
						list.add(dynamicObject);
					}
				}
				// Each list is saved as one batch using the entity type of its first element;
				// every element of a list is created for the same entity.
				if (CollectionUtils.isNotEmpty(list)) {
					// 2. 保存业务规则
					SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
				}
				// 3. 保存业务规则和过程的关联关系
				if (CollectionUtils.isNotEmpty(processList)) {
					SaveServiceHelper.save(processList.get(0).getDataEntityType(), processList.toArray());
				}

				if (CollectionUtils.isNotEmpty(locateList)) {
					// 4. 保存业务规则和模板分配数据包
					SaveServiceHelper.save(locateList.get(0).getDataEntityType(), locateList.toArray());
				}

				// 5. 更新试算状态
				BizRuleHelper.updateCalculateStatus(String.valueOf(modelId));
			} catch (Exception ex) {
				tx.markRollback();
				// The stack text becomes the message, which importBizRule turns into the returned
				// error.
				throw new KDBizException(ThrowableHelper.toString(ex));
			}
		}
	}

	/**
	 * 获取单选filter
	 * @param existRuleMap
	 * @param propertyName
	 * @return QFilter
	 */
	private QFilter getSingleFilter(Map<String, Long> existRuleMap, String propertyName) {
		// UPDATE replaces only the existing rules whose codes appear in the file. NEW replaces
		// none, because the 1 = 0 condition is never true. Any other type replaces every existing
		// rule of the model.
		if  (BizRuleImportTypeEnum.UPDATE.getCode().equals(importType)) {
			return new QFilter(propertyName, "in", updateBizRuleId);
		} else if (BizRuleImportTypeEnum.NEW.getCode().equals(importType)) {
			return new QFilter("1", "=" , 0);
		}
		return new QFilter(propertyName, "in", existRuleMap.values());
	}
	
	/**
	 * 构建BizRule
	 *
	 * @param ruleId 规则ID
	 * @param modelId 模型ID
	 * @param userId 用户ID
	 * @param ruleNumberList 业务规则编码
	 * @param paramMap 规则参数
	 * @param ruleContent 规则脚本内容
	 * @param order 规则顺序
	 * @param bizRuleArray 业务规则
	 */
	private void buildBizRuleObject(long ruleId, long modelId, long userId, List<String> ruleNumberList,
									Map<String, String> paramMap, String ruleContent, int order,
									DynamicObject[] bizRuleArray, List<String> ruleNameList) {

			// Checks run in a fixed order: code repeated in the file, code format and length, name
			// clash, then script grammar; the first failure throws and stops the import.
			DynamicObject bizRule = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig");
			checkRuleCodeIsExit(ruleNumberList, paramMap);
			checkRuleLegal(paramMap.get("RuleCode"));
			checkRuleNameIsExit(ruleNameList, paramMap);
			// An empty message means the content passed; otherwise the rule code and the message
			// are thrown in the else branch.
			String errMsg = BizRuleUtil.checkScriptGrammar(ruleContent);
			if (StringUtils.isEmpty(errMsg)) {
				bizRule.set("id", ruleId);
				bizRule.set("number", paramMap.get("RuleCode"));
				bizRule.set("name", paramMap.get("RuleName"));
				// executeseq is the block's position in the file, starting at 1.
				bizRule.set("executeseq", order);
				bizRule.set("description", paramMap.get("Description"));
				// A rule whose Process is None is marked as common.
				bizRule.set("iscommon", "None".equalsIgnoreCase(paramMap.get("Process")));
				bizRule.set("deletestatus", false);
				// Status Y maps to 1 and N maps to 2; validateRuleParam has already limited the
				// value to these two letters.
				bizRule.set("status", "Y".equalsIgnoreCase(paramMap.get("Status")) ? "1" : "2");
				bizRule.set("model", modelId);
				bizRule.set("runstatus", "3");
				bizRule.set("priority", 1);
				bizRule.set("creator", userId);
				bizRule.set("modifier", userId);
				bizRule.set("createtime", TimeServiceHelper.now());
				bizRule.set("modifytime", TimeServiceHelper.now());
				bizRule.set("defaultimport", "Y".equalsIgnoreCase(paramMap.get("AutoImported")));
				// A missing RuleType, or any value other than the config type's description or
				// show number, keeps the content as a script.
				if (paramMap.get("RuleType") == null || !isSpecificType(paramMap, BizRuleTypeEnum.CONFIG)) {
					bizRule.set("content", ruleContent);
					bizRule.set("debug", ruleContent);
					bizRule.set("type", BizRuleTypeEnum.SCRIPT.getType());
				} else {
					// 配置规则
					List<BizRuleConfigImportAndExport> list = null;
					try {
						// 解析原始json 解析成BizRuleConfigImportAndExport
						list = JSON.parseObject(ruleContent, new TypeReference<List<BizRuleConfigImportAndExport>>() {}, new Feature[0]);
						List<DynamicObject> entryentityList = new ArrayList<>(list.size());
						for (BizRuleConfigImportAndExport importAndExport : list) {
							String logicNumber = importAndExport.getLogicCode();
							String logicName = importAndExport.getLogicName();

							String logicLog = OutputLogEnum.getEnumByengDesc(importAndExport.getLogTag()).getType();
							// Rows are created from the entry type of the rule object so that they
							// fit its entryentity collection.
							DynamicObject dyo = new DynamicObject(bizRule.getDynamicObjectCollection("entryentity").getDynamicObjectType());
							dyo.set("logic_number", logicNumber);
							dyo.set("logic_name", logicName);
							dyo.set("logic_log", logicLog);
							// The condition and scope components are built once and reused both
							// for the stored strings and for the generated JavaScript.
							BizRuleComponent bizRuleFunctionIfCondition = new BizRuleComponentIfCondition(getLogicConditionByStr(importAndExport.getCondition(), modelId));
							dyo.set("logic_condition", bizRuleFunctionIfCondition.toString());

							BizRuleComponent bizRuleFunctionScope = new BizRuleComponentScope(getScopeByStr(importAndExport.getInclude(), importAndExport.getExcept()), modelId);
							dyo.set("logic_scope",bizRuleFunctionScope.toString());

							// Single quotes become double quotes before the expression is stored
							// and converted to JavaScript.
							String logicExpression = importAndExport.getExps().replace("'", "\"");
							dyo.set("logic_expression", logicExpression);

							String importAndExportCopySource = importAndExport.getCopySource();
							dyo.set("copysource",importAndExportCopySource);

							String codeByType = BizRuleLogicTypeEnum.getCodeByType(importAndExport.getLogicType());
							dyo.set("logic_type", codeByType);

							// Code 1 wraps the converted expression in a run function, code 2
							// builds a copy function from the copy source, and code 3 builds a
							// clear function over the scope; any other code leaves logic_js unset.
							switch (codeByType) {
								case "1":
									BizRuleFunction  bizRuleFunctionV = new BizRuleFunctionV(logicExpression,getLogicJsByExpression(logicExpression));
									BizRuleComponent bizRuleFunctionRuns = new BizRuleFunctionRuns(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope,  bizRuleFunctionV);
									dyo.set("logic_js", bizRuleFunctionRuns.generateJsScript());
									break;
								case "2":
									// The copy source is a list of dim@member pairs joined by
									// commas. For example, "Entity@E01,Account@A01" gives
									// {Entity=E01, Account=A01} in that order. Pairs without
									// exactly one @ are dropped.
									String[] split = importAndExportCopySource.split(",");
									Map<String, String> dim2Member = new LinkedHashMap<>();
									for (String dimAndMember : split) {
										String[] parts = dimAndMember.split("@");
										if (parts.length == 2) {
											dim2Member.put(parts[0],parts[1]);
										}
									}
									BizRuleComponent copySource = new BizRuleComponentCopySource(dim2Member);
									BizRuleComponent bizRuleFunctionCopy = new BizRuleFunctionCopy(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope,  copySource);
									dyo.set("logic_js", bizRuleFunctionCopy.generateJsScript());
									break;
								case "3":
									BizRuleFunctionClear bizRuleFunctionClear = new BizRuleFunctionClear(logicLog, logicName, logicNumber, bizRuleFunctionIfCondition, bizRuleFunctionScope);
									dyo.set("logic_js", bizRuleFunctionClear.generateJsScript());
									break;
								default:
									break;
							}
							//配置规则导出说明
							dyo.set("logic_commitexpr", BizRuleExportHelper.getRuleInfoBean(dyo));
							entryentityList.add(dyo);
						}

						bizRule.set("entryentity", entryentityList);
						// The type is set to config only after every step has been built; the
						// catch below resets it to script.
						bizRule.set("type", BizRuleTypeEnum.CONFIG.getType());
						// 脚本拼接
						StringBuilder sb = new StringBuilder();
						// The script starts with a block comment giving the code, name, assigned
						// process and description, followed by each step's JavaScript separated by
						// blank lines.
						sb.append("/**")
								.append(lineSp)
								.append(" * ")
								.append(ResManager.loadKDString("配置规则编码 ", "BizRuleImportHelper_24", "fi-bcm-formplugin"))
								.append(bizRule.getString("number"));

						sb.append(lineSp)
								.append(" * ")
								.append(ResManager.loadKDString("配置规则名称 ", "BizRuleImportHelper_25", "fi-bcm-formplugin"))
								.append(bizRule.getString("name"));

						sb.append(lineSp)
								.append(" * ")
								.append(ResManager.loadKDString("分配过程 ", "BizRuleImportHelper_26", "fi-bcm-formplugin"))
								.append(bizRule.getString("alloprocessname"));

						sb.append(lineSp)
								.append(" * ")
								.append(ResManager.loadKDString("说明 ", "BizRuleImportHelper_27", "fi-bcm-formplugin"))
								.append(bizRule.getString("description"))
								.append(lineSp)
								.append(" */")
								.append(lineSp)
								.append(lineSp);

						for (DynamicObject lg : entryentityList) {
							sb.append(lg.get("logic_js")).append(lineSp).append(lineSp);
						}
						String script = sb.toString();

						// Two or more steps are wrapped in beginBatch and endBatch calls; a single
						// step is left unwrapped.
						if (entryentityList.size() > 1) {
							StringBuilder builder = new StringBuilder("beginBatch();\r\n");
							script =  builder.append(script)
									.append("\r\nendBatch();")
									.toString();
						}

						bizRule.set("content", script);
						bizRule.set("debug", script);

					} catch (Exception e) {
						// Any failure while parsing or generating a config rule is logged, and the
						// rule is kept as a script with the raw JSON as content, so the import
						// continues.
						log.error(String.format("import bizrule error![rulecode]:[%s],[rulename]:[%s]", paramMap.get("RuleCode"), paramMap.get("RuleName")), e);
						bizRule.set("content", ruleContent);
						bizRule.set("debug", ruleContent);
						bizRule.set("type", BizRuleTypeEnum.SCRIPT.getType());
					}
				}
				bizRule.set("templatename", paramMap.get("Templates"));
				bizRule.set("executetype", BizRuleExecuteTypeEnum.getEnumByShowNumber(paramMap.get("ExecuteType")).getCode());
				// order starts at 1, so slot order-1 matches the block's index in the split data.
				bizRuleArray[order - 1] = bizRule;
			} else {
				throw new KDBizException(String.format(ResManager.loadKDString("规则编码：%1$s，%2$s", "BizRuleImportHelper_2", "fi-bcm-formplugin"), paramMap.get("RuleCode"), errMsg));
			}
	}

	/**
	 * 规则健全校验
	 *
	 * @param ruleCode
	 */
	private void checkRuleLegal(String ruleCode) {
		// Format rules come from BizRuleUtil; the 50-character limit is checked here.
		String msg  = BizRuleUtil.validBizRuleNumber(ruleCode);
		if (StringUtils.isNotEmpty(msg)) {
			throw new KDBizException(msg);
		}
		if (ruleCode.length() > 50) {
			throw new KDBizException(ResManager.loadKDString("编码长度超过限制，最大长度为50。", "BizRuleImportHelper_31", "fi-bcm-formplugin"));
		}
	}

	/**
	 * 是否指定类型的规则
	 *
	 * @param paramMap
	 * @param ruleTypeEnum
	 * @return
	 */
	private boolean isSpecificType(Map<String, String> paramMap, BizRuleTypeEnum ruleTypeEnum) {
		// RuleType is trimmed and compared exactly with the enum's description and show number;
		// the caller has already checked that it is not null.
		return ruleTypeEnum.getDesc().equals(paramMap.get("RuleType").trim()) || (ruleTypeEnum.getShowNumber().equals(paramMap.get("RuleType").trim()));
	}

	/**
	 * 获取逻辑条件。List<ConfigCondition> 条件json 转List<BizRuleIfCondition> 逻辑条件
	 *
	 * @param condition
	 * @param modelId
	 * @return List<BizRuleIfCondition>
	 */
	private List<BizRuleIfCondition> getLogicConditionByStr(   List<BizRuleConfigImportAndExport.ConfigCondition> condition, long modelId ) {
		List<BizRuleIfCondition>list = new ArrayList<>(10);
		for (BizRuleConfigImportAndExport.ConfigCondition configCondition : condition) {
			BizRuleIfCondition bizRuleIfCondition = new BizRuleIfCondition();
			bizRuleIfCondition.setLinkSymbol(LinkSymbolEnum.getEnumByEngDes(configCondition.getConn()));
			bizRuleIfCondition.setDimension(SysDimensionEnum.getEnumByNumber(configCondition.getDim()));
			bizRuleIfCondition.setConditionNumber(configCondition.getType());
			// Include and not-include checks carry a list of values; every other method carries a
			// single value.
			if (CheckMethodEnum.INCLUDE.getExpress().equals(configCondition.getMethod()) ||
					CheckMethodEnum.NOT_INCLUDE.getExpress().equals(configCondition.getMethod())) {
				bizRuleIfCondition.setMultiConditionContentNumber(configCondition.getValues());
			} else {
				bizRuleIfCondition.setConditionContentNumber(configCondition.getValue());
			}
			bizRuleIfCondition.setMethod(CheckMethodEnum.getEnumByExpress(configCondition.getMethod()));
			// Priority must be an integer string; otherwise the exception reaches the script
			// fallback in buildBizRuleObject.
			bizRuleIfCondition.setPriority(Integer.parseInt(configCondition.getPrior()));
			bizRuleIfCondition.setModelId(modelId);
			list.add(bizRuleIfCondition);
		}
		return list;
	}

	/**
	 * 根据公式字段获取公式
	 *
	 * @param logicExpression 公式内容
	 * @return 编辑器中的公式
	 */
	private String getLogicJsByExpression(String logicExpression) {
		// Each statement is converted separately and the results are rejoined with semicolons, so
		// "a;b" becomes the conversion of a, a semicolon, then the conversion of b; trailing empty
		// statements vanish because split drops them.
		String[] formulaStrs = logicExpression.split(";");
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String formulaStr: formulaStrs){
			sb.append(getJsExpressStr(formulaStr));
			if (count != formulaStrs.length - 1) {
				sb.append(";");
			}
			count++;
		}
		return sb.toString();
	}

	/**
	 * 格式化JS函数表达式字符串
	 *
	 * @param formulaStr
	 * @return String
	 */
	private static String getJsExpressStr(String formulaStr) {
		// Conversion of a single statement is delegated to BizRuleConfigFormulaHelper.
		return  BizRuleConfigFormulaHelper.getJsFormula(formulaStr);
	}

	/**
	 * 根据包含和排除配置构建范围
	 *
	 * @param include
	 * @param except
	 * @return List<BizRuleScope>
	 */
	private List<BizRuleScope> getScopeByStr(List<BizRuleConfigImportAndExport.ConfigInclude> include,
											 List<BizRuleConfigImportAndExport.ConfigExcept> except) {
		List<BizRuleScope> list = new ArrayList<>(10);
		// Each include entry becomes its own scope, even when two entries share a dimension.
		for (BizRuleConfigImportAndExport.ConfigInclude configInclude : include) {
			BizRuleScope bizRuleScope = new BizRuleScope();
			bizRuleScope.setDimension(configInclude.getDim());
			bizRuleScope.setIncludeNumber(getMemberByConfigStr(configInclude.getMember()));
			list.add(bizRuleScope);
		}

		// An except entry sets the exclude members on every scope of its dimension; with no such
		// scope, a new exclude-only scope is added. For example, include Entity plus excepts
		// Entity and Account yields an Entity scope with both lists and an Account scope with only
		// excludes.
		for (BizRuleConfigImportAndExport.ConfigExcept configExcept : except) {
			boolean flag = true;
			for (BizRuleScope bizRuleScope : list) {
				if (bizRuleScope.getDimension().equals(configExcept.getDim())) {
					bizRuleScope.setExcludeNumber(getMemberByConfigStr(configExcept.getMember()));
					flag = false;
				}
			}

			if (flag) {
				BizRuleScope bizRuleScop = new BizRuleScope();
				bizRuleScop.setDimension(configExcept.getDim());
				bizRuleScop.setExcludeNumber(getMemberByConfigStr(configExcept.getMember()));
				list.add(bizRuleScop);
			}
		}
		return list;
	}

	/**
	 * 根据维度对应成员取值
	 *
	 * @param member
	 * @return String
	 */
	private String getMemberByConfigStr(String member) {
		// Converts each comma-separated member and rejoins them, so "E1.children(),E2" becomes
		// "E1@20,E2".
		String[] members = member.split(",");
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String str : members) {
			sb.append(changeToLogicScopeMember(str));
			if (count < members.length-1) {
				sb.append(",");
			}
			count++;
		}
		return sb.toString();
	}

	/**
	 * 确认范围成员
	 *
	 * @param str
	 * @return String
	 */
	private String changeToLogicScopeMember (String str) {
		// At most one suffix is converted, checked in this order; members without a known suffix
		// pass through unchanged.
		if (str.endsWith(".children()")) {
			return str.replace(".children()","@20");
		} else if (str.endsWith(".base()")) {
			return str.replace(".base()","@90");
		} else if (str.endsWith(".hierarchy()")) {
			return str.replace(".hierarchy()","@50");
		} else if (str.endsWith(".descendant()")) {
			return str.replace(".descendant()","@40");
		}
		return str;
	}

	/**
	 * 获取模型对应的所有过程
	 * @param modelId
	 * @return 编码和id map
	 */
	private Map<String, Long> getAllProcess(long modelId) {
		QFilter qFilterProcess = new QFilter("model", "=", modelId);
		// Members whose storagetype is 3 are left out, so their numbers count as unknown
		// processes.
		qFilterProcess.and(new QFilter("storagetype", "!=", "3"));
		DynamicObjectCollection processDynamicList = QueryServiceHelper.query("bcm_processmembertree", "id,number", qFilterProcess.toArray());

		// Keyed by process number for the lookups in buildRuleProcessObject.
		Map<String, Long> processMap = new HashMap<>(processDynamicList.size());
		for (DynamicObject process : processDynamicList) {
			processMap.put(process.getString("number"), process.getLong("id"));
		}
		return processMap;
	}

	/**
	 * 设置过程和过程顺序，生产业务规则的顺序和过程
	 *
	 * @param paramMap 规则参数
	 * @param ruleCode  规则编码
	 * @param processList 过程列表
	 * @param processDimensionId 过程维度
	 * @param processMap 过程map
	 * @param ruleId 业务规则ID
	 * @param modelId 模型ID
	 */
	private void setProcessAndOrder(Map<String, String> paramMap, String ruleCode, List<DynamicObject> processList,
									long processDimensionId,
									Map<String, Long> processMap,
									long ruleId,
									long modelId) {
		String process = paramMap.get("Process");
		String order = paramMap.get("Order");
		String execType = paramMap.get("ExecuteType");
		// None must stand alone. For example, "None,EIRpt" or "none,EIRpt" is rejected, while
		// "none" alone is accepted case-insensitively.
		if (!"None".equalsIgnoreCase(process) && (process.contains("None") || Arrays.stream(process.split(",")).anyMatch("None"::equalsIgnoreCase))) {
			throw new KDBizException(String.format(ResManager.loadKDString("Process里None与其他过程不能共存。出错的业务规则编码：%s", "BizRuleImportHelper_3", "fi-bcm-formplugin"), ruleCode));
		}
		// Process and Order pair up by position, so Process "P1,P2" with Order "1,2" gives P1
		// order 1 and P2 order 2.
		String[] processArray = process.split(",");
		String[] orderArray = order.split(",");
		if (processArray.length == orderArray.length) {
			// 1. 过程和过程顺序合法性校验
			checkProcessOrder(ruleCode, processArray, orderArray);
			// 校验过程与执行类型是否匹配
			checkPorcessMatchExecType(ruleCode, processArray, execType);
			// 2. 构建规则和过程关系
			buildRuleProcessObject(processList, processDimensionId, processMap, ruleId, modelId, processArray, orderArray, ruleCode);
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("Process和Order的个数不相等。出错的业务规则编码：%s", "BizRuleImportHelper_4", "fi-bcm-formplugin"), ruleCode));
		}
	}

	/**
	 * 校验过程和执行类型吻合，该执行类型只能选EIRpt过程
	 * @param ruleCode
	 * @param processArray
	 * @param execType
	 */
	private void checkPorcessMatchExecType(String ruleCode, String[] processArray, String execType) {
		// The invest-only execute type requires exactly one process, EIRpt, matched
		// case-sensitively.
		if (BizRuleExecuteTypeEnum.INVEST_ONLY.getShowNumber().equals(execType)
				&& (processArray.length > 1 || !"EIRpt".equals(processArray[0]))) {
			throw new KDBizException(String.format(ResManager.loadKDString("Process和ExecuteType冲突。出错的业务规则编码：%s",
							"BizRuleImportHelper_28",
							"fi-bcm-formplugin"),
					ruleCode));
		}
	}

	/**
	 * 构建业务规则和过程关系
	 *
	 * @param processList
	 * @param processDimensionId
	 * @param processMap
	 * @param ruleId
	 * @param modelId
	 * @param processArray
	 * @param orderArray
	 * @param ruleCode
	 */
	private void buildRuleProcessObject(List<DynamicObject> processList, long processDimensionId,
										Map<String, Long> processMap, long ruleId, long modelId, String[] processArray,
										String[] orderArray, String ruleCode) {
		// One link row is built per process, all sharing the rule id.
		for (int i = 0; i < processArray.length; i++) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
			obj.set("bizrule", ruleId);
			obj.set("dimension", processDimensionId);
			// None gets member -1 instead of a process id.
			if ("None".equalsIgnoreCase(processArray[i])) {
				obj.set("member", -1);
			} else {
				if (processMap.get(processArray[i]) == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("过程编码不存在。出错的业务规则编码：%s", "BizRuleImportHelper_7", "fi-bcm-formplugin"), ruleCode));
				}
				obj.set("member", processMap.get(processArray[i]));
			}
			obj.set("model", modelId);
			// The order text is stored as written; checkProcessOrder has confirmed it parses to an
			// integer of at least 1.
			obj.set("execsort", orderArray[i]);
			processList.add(obj);
		}

	}

	/**
	 * 校验过程和顺序
	 *
	 * @param ruleCode
	 * @param processArray
	 * @param orderArray
	 */
	private void checkProcessOrder(String ruleCode, String[] processArray, String[] orderArray) {
		// Non-numeric or overflowing values throw NumberFormatException, and values below 1 throw
		// directly; the catch turns both into the same message.
		try {
			for (String o : orderArray) {
				if (Integer.parseInt(o) < 1) {
					throw new KDBizException(String.format(ResManager.loadKDString("Order的值必须是大于0的数字。出错的业务规则编码：%s", "BizRuleImportHelper_5", "fi-bcm-formplugin"), ruleCode));
				}
			}
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("Order的值必须是大于0的数字。出错的业务规则编码：%s", "BizRuleImportHelper_5", "fi-bcm-formplugin"), ruleCode));
		}

		Set<String> processSet = new HashSet<>(processArray.length);
		// A set smaller than the array means a process code appears twice, as in "P1,P1"; the
		// comparison is case-sensitive.
		Collections.addAll(processSet, processArray);
		if (processArray.length != processSet.size()) {
			throw new KDBizException(String.format(ResManager.loadKDString("Process中有重复的过程编码。出错的业务规则编码：%s", "BizRuleImportHelper_6", "fi-bcm-formplugin"), ruleCode));
		}
	}

	/**
	 * 检查规则代码是否已存在
	 *
	 * @param ruleNumberList
	 * @param paramMap
	 */
	private void checkRuleCodeIsExit(List<String> ruleNumberList, Map<String, String> paramMap) {
		String ruleCode = paramMap.get("RuleCode");
		// Rejects a code already seen earlier in this file; codes that exist in the database are
		// handled by getRuleId instead.
		if (ruleNumberList.contains(ruleCode)) {
			throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的业务规则，存在相同编码的记录。", "BizRuleImportHelper_30", "fi-bcm-formplugin"), ruleCode));
		}
		ruleNumberList.add(ruleCode);
	}

	/**
	 * 判断重名规则数据
	 *
	 * @param ruleNameList
	 * @param paramMap
	 */
	private void checkRuleNameIsExit(List<String> ruleNameList, Map<String, String> paramMap) {
		String ruleName = paramMap.get("RuleName");
		// The list holds the names of earlier blocks and, for NEW imports, the existing rule
		// names.
		if (ruleNameList.contains(ruleName)) {
			throw new KDBizException(String.format(ResManager.loadKDString("名称重复。出错的业务规则编码：%s", "BizRuleImportHelper_9", "fi-bcm-formplugin"), paramMap.get("RuleCode")));
		}
		ruleNameList.add(ruleName);
	}

	/**
	 * 校验参数
	 * @param paramMap
	 * @param paramStr
	 */
	 private void validateRuleParam(Map<String, String> paramMap,String paramStr) {
		String errMsg = null;
		try {
			// Each line has the form {Key}value: the key lies between the first character and the
			// first closing brace, and the rest, trimmed, is the value.
			String[] params = paramStr.split(System.lineSeparator());
			for (String param: params) {
				int pos = param.indexOf("}");
				// pos -1 means there is no brace, and pos 0 to 2 leaves a key of at most one
				// character; either marks the block as malformed.
				if (pos <= 2) {
					errMsg = "";
					break;
				}
				// A repeated key overwrites the earlier value, so duplicates lower the distinct
				// count checked next.
				paramMap.put(param.substring(1, pos), param.substring(pos + 1).trim());
			}
		} catch (Exception e) {
			errMsg = "";
		}
		// Fewer than nine distinct keys marks the block as malformed, reported below with the
		// whole property text.
		if (paramMap.size() < 9) { // 共9 个
			errMsg = "";
		} else {
			String ruleCode = paramMap.get("RuleCode");
			if (StringUtils.isEmpty(ruleCode)) {
				throw new KDBizException(String.format(ResManager.loadKDString("RuleCode属性不存在或值为空：%s", "BizRuleImportHelper_10", "fi-bcm-formplugin"), paramStr));
			}
			if (StringUtils.isEmpty(paramMap.get("RuleName"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("RuleName属性不存在或值为空。出错的业务规则编码：%s", "BizRuleImportHelper_11", "fi-bcm-formplugin"), ruleCode));
			}
			if (StringUtils.isEmpty(paramMap.get("Process"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("Process属性不存在或值为空。出错的业务规则编码：%s", "BizRuleImportHelper_12", "fi-bcm-formplugin"), ruleCode));
			}
			if (StringUtils.isEmpty(paramMap.get("Order"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("Order属性不存在或值为空。出错的业务规则编码：%s", "BizRuleImportHelper_13", "fi-bcm-formplugin"), ruleCode));
			}
			if (paramMap.get("Description") == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("Description属性不存在。出错的业务规则编码：%s", "BizRuleImportHelper_14", "fi-bcm-formplugin"), ruleCode));
			}
			if (paramMap.get("AutoImported") == null || (!"Y".equalsIgnoreCase(paramMap.get("AutoImported")) && !"N".equalsIgnoreCase(paramMap.get("AutoImported")))) {
				throw new KDBizException(String.format(ResManager.loadKDString("AutoImported属性的值必须是\"Y\"或者\"N\"。出错的业务规则编码：%s", "BizRuleImportHelper_15", "fi-bcm-formplugin"), ruleCode));
			}
			if (paramMap.get("Status") == null || (!"Y".equalsIgnoreCase(paramMap.get("Status")) && !"N".equalsIgnoreCase(paramMap.get("Status")))) {
				throw new KDBizException(String.format(ResManager.loadKDString("Status属性的值必须是\"Y\"或者\"N\"。出错的业务规则编码：%s", "BizRuleImportHelper_18", "fi-bcm-formplugin"), ruleCode));
			}

			// Both lists must have the same number of semicolon-separated entries, because
			// setRuleTemplateAllocation pairs them by index.
			if (StringUtils.isNotEmpty(paramMap.get("Templates")) && StringUtils.isNotEmpty(paramMap.get("TemplateAction"))) {
				String templates = paramMap.get("Templates");
				String templateAction = paramMap.get("TemplateAction");
				String[] temArray = templates.split(";");
				String[] temActionArray = templateAction.split(";");
				if ( temArray.length  != temActionArray.length  ){
					throw new KDBizException(String.format(ResManager.loadKDString("Templates和TemplateAction属性映射关系不一致 。出错的业务规则编码：%s", "BizRuleImportHelper_21", "fi-bcm-formplugin"), ruleCode));
				}
			}

			// AutoImported Y is allowed only for rules whose Process is None.
			if (!"None".equalsIgnoreCase(paramMap.get("Process")) && "Y".equalsIgnoreCase(paramMap.get("AutoImported"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("Process不为None时，AutoImported值只能为\"N\"。出错的业务规则编码：%s", "BizRuleImportHelper_16", "fi-bcm-formplugin"), ruleCode));
			}
		}
		// errMsg only signals that the generic format error should be thrown; its text is never
		// used.
		if (errMsg != null) {
			throw new KDBizException(String.format(ResManager.loadKDString("规则脚本属性定义有误：%s", "BizRuleImportHelper_17", "fi-bcm-formplugin"), paramStr));
		}
	}
}
