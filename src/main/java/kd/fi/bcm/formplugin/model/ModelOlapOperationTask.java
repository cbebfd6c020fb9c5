/*
 * Runs a scheduled job that copies or clears multidimensional data for one model. Its inputs are a
 * serialized scheme, a map from dimension field keys to member numbers, and the model's dimension
 * numbers. execute records the run as begun and validates the requested dimension combinations.
 * Only when no blocking combination is found does it build run scripts through RunScriptBuilder,
 * splitting large entity ranges into batches. For copy it checks target points for closed periods
 * and for submitted or archived merge status; for clear it checks the scheme's ranges for unopened
 * periods, merged combinations and audited adjustment entries. Each outcome is saved to the
 * scheme's bcm_modelolap_record entry and reported through task progress and custom feedback data.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.script.RunScriptRecordUtil;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ModelOlapOpResult;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 多线度数据操作(复制、清除)任务
 */
public class ModelOlapOperationTask extends AbstractTask {
	private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelOlapOperationTask.class);
	protected static final String FROM = "from_";
	protected static final String TO = "to_";
	/**
	 * Batch size for entity members: an entity range larger than this is split by groupList into
	 * chunks of at most this many members, and each chunk runs as its own script.
	 */
	private static int EXCUTE_LIMIT = 1000;
	/**
	 * Only copy ranges on these dimensions are expanded into combinations for the status check;
	 * copy ranges on any other dimension are not checked.
	 */
	private static final List<String> checkDimensions = Arrays.asList(PresetConstant.ENTITY_DIM,PresetConstant.SCENE_DIM,PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM);

	/**
	 * The parameter map gives operationStatus as a boolean (true runs the copy branch of excute,
	 * false the clear branch), modelOlapScheme as a Base64 object, and multiparam and dimensions
	 * as JSON. Validation always runs before any data is written.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Map<String, Object> resultMap = new HashMap<>(16);
		boolean opeType = (boolean) map.get("operationStatus");
		String modelnumber = map.get("modelnumber").toString();
		long creater = Long.parseLong(map.get("creater").toString());
		ModelOlapScheme modelOlapScheme = (ModelOlapScheme) SerializationUtils
				.deSerializeFromBase64(map.get("modelOlapScheme").toString());
		Map<String, List<String>> mos = (Map<String, List<String>>) SerializationUtils
				.fromJsonString(map.get("multiparam").toString(), Map.class);
		Set<String> dimensions = (Set<String>) SerializationUtils
				.fromJsonString(map.get("dimensions").toString(), Set.class);

		// Progress is reported at 15 before validation, at 60 before execution and at 100 at the
		// end. A failed check returns without the final 100.
		feedBack(15,opeType);
		doneHandle(ModelOlapOpResult.BEGIN.getIndex(), modelOlapScheme, null, creater);
		// 先校验，再执行
		Map<String, String> result = null;
		try {
			result = checkDimCombs(modelnumber, opeType, mos, dimensions, modelOlapScheme.getSchemeDetails());
		} catch (Exception e) {
			// verifyScript throws "paramError" when a combination lacks entity, scenario, year,
			// period or currency. The task then records SUCCESS with an empty remark and reports
			// code 200 without running any script. Any other exception propagates to the
			// scheduler.
			if ("paramError".equals(e.getMessage())) {
				LOG.error("dim param is error");
				doneHandle(ModelOlapOpResult.SUCCESS.getIndex(), modelOlapScheme, "", creater);
				resultMap.put("code", "200");
				resultMap.put("success", "true");
				resultMap.put("message", ResManager.loadKDString("操作成功", "ModelOlapOperationTask_10", "fi-bcm-formplugin"));
				feedbackCustomdata(resultMap);
				feedBack(100, opeType);
				feedbackCustomdata(resultMap);
				return;
			} else {
				throw e;
			}
		}

		// checkDimCombs adds entries only when a check fails, so an empty map means the run may
		// proceed. Otherwise the detail text goes to the record and tipMsg goes to the caller with
		// code 500.
		if (result.size() > 0) {
			String msg = result.get("checkMsg");
			doneHandle(ModelOlapOpResult.FAIL.getIndex(), modelOlapScheme, msg, creater);
			resultMap.put("code", "500");
			resultMap.put("success", "false");
			resultMap.put("message", result.get("tipMsg"));
			feedbackCustomdata(resultMap);
			return;
		}
		feedBack(60,opeType);
		opCopyOrClearOlapData(resultMap, opeType, modelnumber, modelOlapScheme, mos, dimensions, creater);
	}

	/**
	 * Runs excute once, or once per entity batch when the "entity" range exceeds EXCUTE_LIMIT, and
	 * then records SUCCESS. Any exception records INTERRUPT with its message and reports code 502.
	 * Progress 100 and the result map are sent in finally, so they are delivered on both paths.
	 */
	private void opCopyOrClearOlapData(Map<String, Object> resultMap, boolean opeType, String modelnumber,
												ModelOlapScheme modelOlapScheme, Map<String, List<String>> mos
			, Set<String> dimensions, long creater) {
		String message="";
		// Label used in both the success and the failure message.
		String type=opeType ? ResManager.loadKDString("复制", "ModelOlapOperationTask_1", "fi-bcm-formplugin") : ResManager.loadKDString("清除","ModelOlapOperationTask_2", "fi-bcm-formplugin");
		
		long startTime=System.currentTimeMillis();
		try {
			List<String> entityScope = mos.get("entity");
			// 实体成员过多时分批执行
			if(entityScope != null && entityScope.size() > EXCUTE_LIMIT){
				// The entity list is copied before splitting, and each chunk is copied again into
				// mos. This overwrites the caller's "entity" entry, so after the loop mos holds
				// the last chunk visited. Chunks run in HashMap iteration order, which is not
				// necessarily their start-index order.
				Map<String, List<String>> map = groupList(new ArrayList<>(entityScope));
				map.values().forEach(p ->{
					mos.put("entity", new ArrayList<>(p));
					excute(modelnumber, mos, opeType, dimensions);
				});
			} else {
				excute(modelnumber, mos, opeType, dimensions);
			}
			doneHandle(ModelOlapOpResult.SUCCESS.getIndex(), modelOlapScheme, null, creater);
			
			long totalTime=System.currentTimeMillis() - startTime;
			LOG.info("EA多维数据操作总共耗时:"+totalTime);
			
			// The success message reports the total elapsed milliseconds over all batches.
			message=String.format(ResManager.loadKDString("%1$s多维数据成功，耗时%2$s毫秒", "ModelOlapOperationTask_4", "fi-bcm-formplugin"), type,totalTime);
			resultMap.put("code", "200");
			resultMap.put("success", "true");
			resultMap.put("message", message);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			doneHandle(ModelOlapOpResult.INTERRUPT.getIndex(), modelOlapScheme, e.getMessage(), creater);
			message=String.format(ResManager.loadKDString("%1$s多维数据失败，失败原因:%2$s","ModelOlapOperationTask_5", "fi-bcm-formplugin"), type, e.getMessage());
			resultMap.put("code", "502");
			resultMap.put("success", "false");
			resultMap.put("message", message);
		} finally {
			feedBack(100,opeType);
			feedbackCustomdata(resultMap);
		}
	}
	/**
	 * Splits list into consecutive sublists of at most EXCUTE_LIMIT elements, keyed by start
	 * index. For 2,500 entries: i=0 gives [0,1000) and i=1000 gives [1000,2000). At i=2000, 3000 >
	 * 2500, so toIndex becomes 500 and the last sublist is [2000,2500). The sublists are views
	 * over list, which therefore must not be structurally changed while they are in use.
	 */
	private Map<String, List<String>> groupList(List<String> list) {
		int listSize = list.size();
		// 子集合的长度
		int toIndex = EXCUTE_LIMIT;
		Map map = new HashMap(16);
		for (int i = 0; i < list.size(); i += EXCUTE_LIMIT) {
			if (i + EXCUTE_LIMIT > listSize) { // 作用为toIndex最后没有1000条数据则剩余几条newList中就装几条
				toIndex = listSize - i;
			}
			List newList = list.subList(i, i + toIndex);
			map.put(i, newList); // 将新生成的新集合添加到Map中
		}
		return map;
	}
	/**
	 * Builds and runs one script. For copy, the left side gathers single-member keys starting with
	 * TO and the right side gathers all other single-member keys, joined by an equals sign, so the
	 * target point is written from the source point. Keys with several members become script
	 * scopes on the dimension the key itself names. For clear, the members of the first map entry
	 * each get their own expression assigned null, and all other entries become scopes.
	 */
	private void excute(String modelnumber, Map<String, List<String>> resolveParams, boolean isCopy, Set<String> dimensions) {
		RunScriptBuilder run = new RunScriptBuilder(modelnumber);
		// 按复制或清除标记数据来源
		if (OlapServiceHelper.checkMeasure(modelnumber,FacTabFieldDefEnum.FIELD_SOURCE.getField()))
			run.setSourceEnum(isCopy ? OlapSourceEnum.A1 : OlapSourceEnum.A2);
		if (isCopy) {
			PairList leftpairList=new PairList(),rightpairList=new PairList();
			resolveParams.forEach((key, dimmemnums) -> {
				// A single-member key must contain an underscore, because getDimensionByFieldKey
				// reads the part after it.
				if (dimmemnums.size() > 1) {
					run.addDimensionScope(dimensions.stream().filter(x -> x.equalsIgnoreCase(key)).findFirst().get(),
							dimmemnums.toArray(new String[0]));
				} else {
					(key.startsWith(TO) ? leftpairList : rightpairList)
							.addPair(getDimensionByFieldKey(key, dimensions), dimmemnums.get(0));
				}
			});
			run.appendV(leftpairList);
			run.appendEqualSign();
			run.appendV(rightpairList);
			run.endRunExpress();
			run.runScript(false);
		} else {
			// Which entry is cleared member by member depends on the iteration order of
			// resolveParams. Every other entry narrows the scope and also needs the prefixed key
			// form.
			Map.Entry<String, List<String>> scope = resolveParams.entrySet().iterator().next();
			String dimennum = getDimensionByFieldKey(scope.getKey(), dimensions);
			resolveParams.forEach((key, dimmemnums) -> {
				if (!key.equalsIgnoreCase(scope.getKey())) {
					run.addDimensionScope(getDimensionByFieldKey(key, dimensions), dimmemnums.toArray(new String[0]));
				}
			});
			// One expression per member, each assigning null to that single member within the
			// scopes added above.
			scope.getValue().forEach(dim -> {
				run.appendV(PairList.newWithParam(dimennum, dim));
				run.appendEqualSign();
				run.appendStr(null);
				run.endRunExpress();
			});
			run.runScript(false);
		}
	}

	/**
	 * Maps a prefixed field key to the dimension number as spelled in dimensions. For example,
	 * "to_entity" splits into "to" and "entity", which matches "Entity" ignoring case. A key
	 * without an underscore raises ArrayIndexOutOfBoundsException, and a key matching no dimension
	 * raises NoSuchElementException.
	 */
	protected String getDimensionByFieldKey(String fieldKey,Set<String> dimensions) {
		return dimensions.stream().filter(x -> x.equalsIgnoreCase(fieldKey.split("\\_")[1])).findFirst().get();
	}

	/**
	 * Writes the status onto the scheme, then saves the record found by model and number. When no
	 * record exists, it saves a new one built from the scheme with creater set. Status "1" sets
	 * opresult to SUCCESS, "0" to FAIL and "2" to INTERRUPT, each with a fresh modifydate; "0" and
	 * "2" also copy remark. Any other status value saves the record without touching these fields.
	 */
	private void doneHandle(String status, ModelOlapScheme mos, String remark, long creater) {
		mos.setStoragetype("0");
		mos.setStatus(status);
		mos.setRemark(remark);
		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache("bcm_modelolap_record",
				new QFilter[] { new QFilter("model", "=", mos.getModel()),
						new QFilter("number", "=", mos.getNumber()) });
		if (record == null) {
			record = mos.toDy();
			record.set("creater", creater);
		}

		switch (status) {
		case "1":
			record.set("modifydate", TimeServiceHelper.now());
			record.set("opresult", ModelOlapOpResult.SUCCESS.getIndex());
			break;
		case "0":
			record.set("modifydate", TimeServiceHelper.now());
			record.set("remark", remark);
			record.set("opresult", ModelOlapOpResult.FAIL.getIndex());
			break;
		case "2":
			record.set("modifydate", TimeServiceHelper.now());
			record.set("remark", remark);
			record.set("opresult", ModelOlapOpResult.INTERRUPT.getIndex());
			break;
		}

		SaveServiceHelper.save(new DynamicObject[] { record });
	}

	/**
	 * Returns an empty map when the run may proceed, otherwise code 500, a tipMsg and a checkMsg
	 * built by getMsg. For copy, period failures are passed as getMsg's first list and merge
	 * failures as its second, so they appear under those headings, and tipMsg is fixed text. For
	 * clear, tipMsg carries the whole check map serialized to Base64.
	 */
	private Map<String, String> checkDimCombs(String modelnumber, boolean opeType, Map<String, List<String>> mos,
			Set<String> dimensions,Map<String, Map<Dimension, DimensionScope>> schemeDetails) {
		Map<String, String> result = new HashMap<>(16);
		Map<String, List<String>> checkMsg = null;
		if (opeType) {
			checkMsg = dealDataCheckOfCopy(modelnumber, mos, dimensions);
			List<String> periodCombs = checkMsg.get("period");
			List<String> mergeCombs = checkMsg.get("merge");
			if (CollectionUtils.isNotEmpty(periodCombs) || CollectionUtils.isNotEmpty(mergeCombs)) {
				String msg = getMsg(periodCombs, mergeCombs, null);
				result.put("code", "500");
				result.put("tipMsg", ResManager.loadKDString("维度组合校验失败，具体请查看体系变动记录", "ModelOlapOperationTask_0", "fi-bcm-formplugin"));
				result.put("checkMsg", msg);
			}
		} else {
			checkMsg = dealDataCheck(modelnumber, schemeDetails);
			List<String> noOpen = checkMsg.get("noOpen");
			List<String> merged = checkMsg.get("merged");
			List<String> adjust = checkMsg.get("adjust");
			// dealDataCheck adds a key only when its list is non-empty, so any non-null list here
			// means at least one blocking combination.
			if (noOpen != null || merged != null || adjust != null) {
				String msg = getMsg(noOpen, merged, adjust);
				result.put("code", "500");
				result.put("tipMsg", SerializationUtils.serializeToBase64(checkMsg));
				result.put("checkMsg", msg);
			}
		}
		return result;
	}

	/**
	 * 处理多线度数据状态校验
	 *
	 * @param modelNumber 模型
	 * @param schemeDetails       清除方案内容
	 * @return 状态校验结果
	 */

	public Map<String, List<String>> dealDataCheck(String modelNumber, Map<String, Map<Dimension, DimensionScope>> schemeDetails) {
		// The returned map holds up to three keys, noOpen, merged and adjust, each present only
		// when non-empty. Each lists at most 10 semicolon-joined combinations.
		Map<String, List<String>> dimMap = new HashMap<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> sceneIds = new HashSet<>(16);
		Set<Long> yearIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		long modelId = MemberReader.findModelIdByNum(modelNumber);
		QFilter qf = new QFilter("model", "=", modelId);
		// Only the scheme details under key "2" are read. Each dimension's members are expanded
		// with their scope. The resulting ids restrict qf on the matching column and, for Entity,
		// Scenario, Year and Period, also feed the status checks below.
		Map<Dimension,DimensionScope> dimensionDimensionScopeMap = schemeDetails.get("2");
		QFilter qf1 = new QFilter("issysdimension", "=", "0");
		// User dimensions, marked issysdimension "0", name their data column in fieldmapped. That
		// column is used when a dimension number matches none of the preset names.
		DynamicObjectCollection udDims = QueryServiceHelper.query("bcm_dimension","number, fieldmapped", new QFilter[]{qf,qf1});
		if (dimensionDimensionScopeMap.size() > 0) {
			for (Map.Entry<Dimension, DimensionScope> entry : dimensionDimensionScopeMap.entrySet()){
				Dimension dimension = entry.getKey();
				List<AbstractDimensionMember> dimensionMembers =  dimensionDimensionScopeMap.get(dimension).getDimensionMembers();
				List<Long> collect = new ArrayList<>(dimensionMembers.size());
				for (AbstractDimensionMember dim : dimensionMembers){
					// matchItems calls back for each member the range covers, and every id found
					// is collected for this dimension.
					new MembRangeItem(dimension.getEntity(), dim.getId(),dim.getNumber(),dim.getScope(), false, modelId)
							.matchItems((item) -> {
								collect.add(LongUtil.toLong(item.id));
							});
				}
				if(dimension.getNumber().equalsIgnoreCase("Account")) {
					// qf is the filter later used to select adjustment data rows, so each range
					// added here narrows which adjustment rows are checked.
					qf.and(new QFilter("account", "in",  collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Period")) {
					qf.and(new QFilter("period", "in", collect));
					periodIds.addAll(collect);

				} else if (dimension.getNumber().equalsIgnoreCase("Scenario")) {
					qf.and(new QFilter("scenario", "in", collect));
					sceneIds.addAll(collect);

				} else if (dimension.getNumber().equalsIgnoreCase("Year")) {
					qf.and(new QFilter("year", "in", collect));
					yearIds.addAll(collect);

				} else if (dimension.getNumber().equalsIgnoreCase("Entity")) {
					qf.and(new QFilter("entity", "in", collect));
					orgIds.addAll(collect);

				} else if (dimension.getNumber().equalsIgnoreCase("AuditTrail")) {
					qf.and(new QFilter("audittrail", "in", collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Process")) {
					qf.and(new QFilter("process", "in",  collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Changetype")) {
					qf.and(new QFilter("changetype", "in", collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Currency")){
					qf.and(new QFilter("currency", "in", collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Datasort")){
					qf.and(new QFilter("datasort", "in", collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Multigaap")){
					qf.and(new QFilter("multigaap", "in", collect));
				} else if (dimension.getNumber().equalsIgnoreCase("Internalcompany")){
					qf.and(new QFilter("internalcompany", "in", collect));
				} else {
					if(CollectionUtils.isNotEmpty(udDims)) {
						for (DynamicObject udDim : udDims) {
							if (dimension.getNumber().equalsIgnoreCase(udDim.getString("number"))) {
								qf.and(new QFilter(udDim.getString("fieldmapped"), "in", collect));
							}
						}
					}
				}

			}
		}
		// 未打开的维度组合
		Set<String> dimsList = realDims(orgIds,sceneIds,yearIds, periodIds, modelId);
		List<String> tipInfoItem = new ArrayList<>(10);
		if (dimsList.size() > 0) {
			LOG.error("no open period:" + String.join(",", dimsList));
			for (String key : dimsList) {
				String[] numberStrArray = key.split(";");
				if (numberStrArray.length < 4) {
					continue;
				}
				tipInfoItem.add(key);
				if (tipInfoItem.size() == 10) {
					break;
				}
			}
		}
		if (tipInfoItem.size() > 0) {
			dimMap.put("noOpen", tipInfoItem);
		}

		//已合并的
		List<String> mergedDims = new ArrayList<>(10);
		// For each scenario, year and period, the merge status of all entities is fetched in one
		// batch. An entity counts only when its flow is submitted or archived. The labelled break
		// ends all three loops once 10 combinations are collected.
		sceneLoop:for (Long sceneId : sceneIds) {
			for (Long yearId : yearIds) {
				for (Long periodId : periodIds) {
					Map<Long, McStatus> mcs = McStatus.batchGetMcStatus(modelId, orgIds, sceneId, yearId, periodId);
					Iterator<Map.Entry<Long, McStatus>> iterator = mcs.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Long, McStatus> next = iterator.next();
						Long orgId = next.getKey();
						McStatus mc = next.getValue();
						if (mc == null || !(mc.getFlow().isSubmit() || mc.getFlow().isArchive())) {
							continue;
						}
						IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
						IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, yearId);
						IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, periodId);
						IDNumberTreeNode orgNumber = MemberReader.findEntityMemberById(modelId, orgId);
						mergedDims.add(String.format("%s;%s;%s;%s", orgNumber.getNumber(),sceneMember.getNumber(),fyMember.getNumber(),periodMember.getNumber()));
						// 提示的维度组合不超过10个
						if (mergedDims.size() == 10) {
							break sceneLoop;
						}
					}
				}
			}
		}
		if (mergedDims.size() > 0) {
			dimMap.put("merged", mergedDims);
		}

		// An adjustment row matching qf is kept only when its adjust header has AUDIT status. Kept
		// rows are reduced to one per adjust number and reported as
		// org;scene;year;period;process;number, at most 10.
		List<String> adjustDataDims = new ArrayList<>(10);
		String selectFileds = "adjust,adjust.number as number, entity, scenario, year, period, process";
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_rptadjustdata",selectFileds, new QFilter[]{qf});
		if(CollectionUtils.isNotEmpty(data)) {
			List<Long> dataList = data.stream().map(d -> d.getLong("adjust")).collect(Collectors.toList());
			QFilter qsf = new QFilter("id", "in", dataList);
			qsf.and(new QFilter("status", "=", RptAdjustStatusEnum.AUDIT.status()));
			DynamicObjectCollection rptAjusts = QueryServiceHelper.query("bcm_rptadjust", "id",new QFilter[]{qsf});
			if(rptAjusts.size() > 0) {
				Set<Long> adjustIds = rptAjusts.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
				List<DynamicObject> adjustDatas = data.stream().filter(x -> adjustIds.contains(x.getLong("adjust"))).collect(Collectors.toList());
				if(adjustDatas.size() > 0) {
					// The TreeSet compares only by number, so rows sharing an adjust number
					// collapse to the first one seen, and the list comes out sorted by number.
					adjustDatas = adjustDatas.stream().collect(Collectors
							.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x-> x.getString("number")))), ArrayList::new));
					for(DynamicObject x : adjustDatas) {
						IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, x.getLong("scenario"));
						IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, x.getLong("year"));
						IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, x.getLong("period"));
						IDNumberTreeNode orgNumber = MemberReader.findEntityMemberById(modelId, x.getLong("entity"));
						IDNumberTreeNode proNumber = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), x.getLong("process"));
						String number = x.getString("number");
						adjustDataDims.add(String.format("%s;%s;%s;%s;%s;%s", orgNumber.getNumber(),sceneMember.getNumber(),fyMember.getNumber(),periodMember.getNumber(),proNumber.getNumber(),number));
						// 提示的维度组合不超过10个
						if (adjustDataDims.size() == 10) {
							break;
						}
					}
				}
			}
		}

		if (adjustDataDims.size() > 0) {
			dimMap.put("adjust", adjustDataDims);
		}
		return dimMap;
	}

	/**
	 * When the CM012 parameter is off, returns an empty set, so no unopened period is reported.
	 * Otherwise period status is fetched for every entity, scenario, year and period combination.
	 * A closed combination is reported only when the scenario lists that period in its sceneperiod
	 * entries.
	 */
	private Set<String> realDims(Set<Long> orgIds, Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds, long modelId) {
		// 判断参数 体系期间是否生效
		if (!ConfigServiceHelper.getBoolParam(MemberReader.findModelNumberById(modelId), "CM012")) {
			return Sets.newHashSet();
		}
		// bcm_scenemembertree 根据场景范围找场景与期间的映射
		Map<String, Set<String>> sceneToPeriodMap = new HashMap<>(16);
		QFBuilder filter = new QFBuilder("model", "=", modelId);
		filter.and("id", "in", sceneIds);
		DynamicObject[] sceneDyArray = BusinessDataServiceHelper.load("bcm_scenemembertree",
				"id,sceneperiod", filter.toArray());
		for (DynamicObject scenedy : sceneDyArray) {
			DynamicObjectCollection coll = (DynamicObjectCollection) scenedy.get("sceneperiod");
			Set<String> periodIdStrSet = new HashSet<>(16);
			// sceneperiod entries hold period ids in fbasedataid_id. They are kept as strings so
			// they can be compared with the parts of the status-map keys.
			coll.forEach(c -> periodIdStrSet.add(c.getString("fbasedataid_id")));
			sceneToPeriodMap.put(scenedy.getString("id"), periodIdStrSet);
		}

		//根据范围内的实体，场景，年，期间来判断时间是否全部打开，打开的值为true,未打开的为false
		Map<String, Boolean> periodStatusMap = PeriodSettingHelper.batchCheckPeriodStatusOnVersion(modelId, orgIds, sceneIds, yearIds, periodIds, "datastatus");
		Set<String> closeKey = new HashSet<>(16);
		for (Map.Entry<String, Boolean> entry : periodStatusMap.entrySet()) {
			if (!entry.getValue()) {
				closeKey.add(entry.getKey());
			}
		}
		Set<String> notOpenKeySet = new HashSet<>(16);
		for (String key : closeKey) {
			// Status keys are split at underscores. The first part is output as-is, while the
			// scenario, year and period parts are ids resolved to member numbers. Keys with fewer
			// than four parts are skipped.
			String[] idStrArray = key.split("_");
			if (idStrArray.length < 4) {
				continue;
			}
			String orgNumber = idStrArray[0];
			String sceneIdStr = idStrArray[1];
			String fyIdStr = idStrArray[2];
			String periodIdStr = idStrArray[3];
			// 校验模型体系场景数据设置期间
			Set<String> periodSet = sceneToPeriodMap.get(sceneIdStr);
			if (null != periodSet && periodSet.contains(periodIdStr)) {
				IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(sceneIdStr));
				IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelId, LongUtil.toLong(fyIdStr));
				IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(periodIdStr));
				notOpenKeySet.add(String.format("%s;%s;%s;%s", orgNumber,sceneMember.getNumber(),
						fyMember.getNumber(),periodMember.getNumber()));
			}

		}
		return notOpenKeySet;
	}

	/**
	 * 处理多线度数据复制校验
	 *
	 * @param mos 复制参数
	 * @return 复制校验结果
	 */
	private Map<String, List<String>> dealDataCheckOfCopy(String modelnumber,Map<String, List<String>> mos,
				Set<String> dimensions) {
		Map<String, List<String>> result = new HashMap<>(16);
		// Sandbox cubes skip the copy check and return an empty result.
		if(OlapServiceHelper.isSandBoxCube(modelnumber)) {
			return result;
		}
		Map<String, Set<String>> scopeDims = new HashMap<>(16);
		List<Pair<String, String>> pairList = new ArrayList<>(10);
		// Multi-member entries are ranges keyed by the dimension itself, and single-member entries
		// with the TO prefix form the target point. Single-member entries without that prefix are
		// not checked.
		mos.forEach((key, dimmemnums) -> {
			if (dimmemnums.size() > 1) {
				scopeDims.put(dimensions.stream().filter(x -> x.equalsIgnoreCase(key)).findFirst().get(), new HashSet<>(dimmemnums));
			} else if (key.startsWith(TO)) {
				Pair<String, String> pair = new Pair<>(getDimensionByFieldKey(key, dimensions), dimmemnums.get(0));
				pairList.add(pair);
			}
		});
		checkDimensionDataStatus(scopeDims, pairList, modelnumber, result);
		return result;
	}

	/**
	 * Turns each checked range dimension into a list of one-entry maps and takes their Cartesian
	 * product with Guava. With Entity {E1,E2} and Period {P1,P2,P3} there are six combinations,
	 * each a list of two maps such as [{Entity=E1},{Period=P2}]. With no qualifying range
	 * dimension, the product of an empty list is a single empty combination, so the target point
	 * alone is checked once.
	 */
	private void checkDimensionDataStatus(Map<String, Set<String>> scopeDims, List<Pair<String, String>> pointDims
							, String cubecatalog, Map<String, List<String>> result) {

		// 根据范围维度,组织成笛卡尔积的输入形式
		List<List<Map<String, String>>> dimNum2MemNumDims = new ArrayList<>(10);

		Iterator<Map.Entry<String, Set<String>>> iterator = scopeDims.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Set<String>> next = iterator.next();
			String key = next.getKey();
			if(!checkDimensions.stream().anyMatch(x -> x.equalsIgnoreCase(key))) {
				continue;
			}

			Set<String> scopeDim = next.getValue();
			List<Map<String, String>> dimNum2MemNumLists = new ArrayList<>(scopeDim.size());
			for (String memNum : scopeDim) {
				Map<String, String> dimNum2MemNums = new HashMap<>();
				dimNum2MemNums.put(key, memNum);
				dimNum2MemNumLists.add(dimNum2MemNums);
			}
			// 因为是成员集合,所以没有必要在这里保证同一维度下成员不重复
			dimNum2MemNumDims.add(dimNum2MemNumLists);
		}
		List<List<Map<String, String>>> cartMembers = Lists.cartesianProduct(dimNum2MemNumDims);
		verifyScript(pointDims, cubecatalog, cartMembers, result);
	}

	// 传入笛卡尔积, 如果笛卡尔积为空直接验证 默认维度,对不存在维度进行验证
	private void verifyScript(List<Pair<String, String>> pointDims, String cubecatalog,
									List<List<Map<String, String>>> cartMembers,
							  Map<String, List<String>> result) {
		// Values from the target point are read first and take precedence, because the flags set
		// below let a combination fill only dimensions the point lacks.
		Long entityId = null, scenarioId = null, yearId = null, periodId = null;
		String entityNum = null, storageCurrencyNum = null, scenarioNum = null ,fyNum = null, periodNum = null;

		// 提取目标点维度中出现的默认维度成员id
		for (Pair<String, String> pair : pointDims) {
			String dimNum = pair.p1;
			String memNum = pair.p2;

			if (dimNum.equals(PresetConstant.ENTITY_DIM)) {
				entityId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, memNum);
				entityNum = memNum;
			} else if (dimNum.equals(PresetConstant.SCENE_DIM)) {
				scenarioId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, memNum);
				scenarioNum = memNum;
			} else if (dimNum.equals(PresetConstant.FY_DIM)) {
				yearId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, memNum);
				fyNum = memNum;
			} else if (dimNum.equals(PresetConstant.PERIOD_DIM)) {
				periodId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, memNum);
				periodNum = memNum;
			} else if (dimNum.equals(PresetConstant.CURRENCY_DIM)) {
				storageCurrencyNum = memNum;
			}
		}

		// 为空则只需要用提取到的值进行验证
		if (CollectionUtils.isEmpty(cartMembers)) {
			if (entityId != null && storageCurrencyNum == null) {
				storageCurrencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
			}

			if (!(entityId == null || scenarioId == null || yearId == null || periodId == null || storageCurrencyNum == null)) {
				String msg = verifyCanExecute(cubecatalog, entityId, scenarioId, yearId, periodId, storageCurrencyNum);
				if (StringUtils.isNotEmpty(msg)) {
					if("period".equals(msg)) {
						result.put("period", Collections.singletonList(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum)));
					} else if("merge".equals(msg)) {
						result.put("merge", Collections.singletonList(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum)));
					}
				}
			} else {
				throw new KDBizException("paramError");
			}
		} else {
			// Each flag marks a dimension that the target point did not supply and so must come
			// from each combination.
			boolean scriptNoEntity = entityNum == null
					, scriptNoScenario = scenarioNum == null
					, scriptNoFy = fyNum == null
					, scriptNoPeriod = periodNum == null
					, scriptNoCurrency = storageCurrencyNum == null;

			// 缓存已校验的维度组合
			List<String> checkedList = new ArrayList<>(10);

			// 笛卡尔积扁平化 并 验证
			for (List<Map<String, String>> cross : cartMembers) {
				// Resetting currency on every pass stops a currency derived from one combination's
				// entity from carrying over to the next entity.
				if (scriptNoCurrency) {
					storageCurrencyNum = null;
				}
				for (Map<String, String> one : cross) {
					for (Map.Entry<String, String> e : one.entrySet()) {
						if (scriptNoEntity && e.getKey().equals(PresetConstant.ENTITY_DIM)) {
							entityId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.ENTITY_DIM, e.getValue());
							entityNum = e.getValue();
						} else if (scriptNoScenario && e.getKey().equals(PresetConstant.SCENE_DIM)) {
							scenarioId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.SCENE_DIM, e.getValue());
							scenarioNum = e.getValue();
						} else if (scriptNoFy && e.getKey().equals(PresetConstant.FY_DIM)) {
							yearId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.FY_DIM, e.getValue());
							fyNum = e.getValue();
						} else if (scriptNoPeriod && e.getKey().equals(PresetConstant.PERIOD_DIM)) {
							periodId = RunScriptRecordUtil.findMemberIdByNumber(cubecatalog, PresetConstant.PERIOD_DIM, e.getValue());
							periodNum = e.getValue();
						} else if (scriptNoCurrency && e.getKey().equals(PresetConstant.CURRENCY_DIM)) {
							storageCurrencyNum = e.getValue();
						}
					}
				}

				// The key is built before the currency fallback, so a derived currency counts as
				// null here. A combination whose key was already seen is skipped.
				String checkedKey = String.format("%s|%s|%s|%s|%s", entityNum, scenarioNum, fyNum, periodNum, storageCurrencyNum);
				if(checkedList.contains(checkedKey)) {
					continue;
				} else {
					checkedList.add(checkedKey);
				}

				if (entityId != null && storageCurrencyNum == null) {
					storageCurrencyNum = MemberReader.findEntityMemberById(cubecatalog, entityId).getCurrency();
				}

				// A dimension found in neither the point nor the ranges stays null, so the first
				// combination already throws "paramError".
				if (!(entityId == null || scenarioId == null || yearId == null || periodId == null || storageCurrencyNum == null)) {
					String msg = verifyCanExecute(cubecatalog, entityId, scenarioId, yearId, periodId, storageCurrencyNum);
					if (StringUtils.isNotEmpty(msg)) {
						if("period".equals(msg)) {
							// Failing combinations accumulate under "period" or "merge" with no
							// limit here; getMsg later truncates the text.
							result.computeIfAbsent("period", k -> new ArrayList<>(10)).add(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum));
						} else if("merge".equals(msg)) {
							result.computeIfAbsent("merge", k -> new ArrayList<>(10)).add(String.format("%s;%s;%s;%s", entityNum, scenarioNum, fyNum, periodNum));
						}
					}
				} else {
					throw new KDBizException("paramError");
				}
			}
		}
	}

	/**
	 * 验证当前上下文是否可执行脚本。 通过返回空串，期间未打开返回period，已合并返回merge
	 */
	public static String verifyCanExecute(String modelNum, long entityId, long scenarioId, long fyId, long periodId, String execCurrency) {
		// Results are cached in ThreadCache under the joined arguments, for example
		// "M1|101|202|303|404|C1", so a repeated combination in the same thread is evaluated once.
		// Checks run on the entity's base tree node. A closed period returns "period" before merge
		// status is read, and an entity without a currency returns "". "merge" requires archived
		// or submitted status and an execution currency equal to the entity's currency.
		return ThreadCache.get(Joiner.on('|').join(modelNum, entityId, scenarioId, fyId, periodId, execCurrency),
				() -> {
					IDNumberTreeNode baseTreeNode = MemberReader.findEntityMemberById(modelNum, entityId)
							.getBaseTreeNode();
					if (!OlapDataVerifyServiceHelper.checkPeriodOpenStatus(baseTreeNode.getModelId(), modelNum,
							baseTreeNode.getNumber(), scenarioId, fyId, periodId)) {
						return "period";
					}
					McStatus mc = McStatus.getMcStatus(MemberReader.findModelIdByNum(modelNum), baseTreeNode.getId(),
							scenarioId, fyId, periodId);
					String ec = baseTreeNode.getCurrency();
					if (ec == null)
						return "";
					if ((mc.getArchive().isArchive() || mc.getFlow().isSubmit()) && ec.equals(execCurrency)) {
						return "merge";
					}
					return "";
				});
	}

	/**
	 * Builds the detail text: a header, then up to three sections, each under its own heading.
	 * Items in the first list end with line separators, and items in the other two with commas.
	 * Length is checked after each item, so once it reaches 200 the text gets "..." and is
	 * returned immediately, possibly exceeding 200 by one item plus the ellipsis. Later sections
	 * always start on a new line because the header already fills sb.
	 */
	private String getMsg(List<String> noOpen, List<String> merged, List<String> adjust) {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("校验失败：", "ModelOlapOperationTask_6", "fi-bcm-formplugin")).append(System.getProperty("line.separator"));
		if (CollectionUtils.isNotEmpty(noOpen)) {
			sb.append(ResManager.loadKDString("期间未开启：","ModelOlapOperationTask_7", "fi-bcm-formplugin")).append(System.getProperty("line.separator"));
			for (String msg : noOpen) {
				sb.append(msg);
				if (sb.length() >= 200) {
					sb.append("...");
					return sb.toString();
				}
				sb.append(System.getProperty("line.separator"));
			}
		}

		if (CollectionUtils.isNotEmpty(merged)) {
			if (sb.length() > 0) {
				sb.append(System.getProperty("line.separator"));
			}
			sb.append(ResManager.loadKDString("智能合并流程已提交：","ModelOlapOperationTask_8", "fi-bcm-formplugin")).append(System.getProperty("line.separator"));
			for (String msg : merged) {
				sb.append(msg);
				if (sb.length() >= 200) {
					sb.append("...");
					return sb.toString();
				}
				sb.append(",");
			}
		}

		if (CollectionUtils.isNotEmpty(adjust)) {
			if (sb.length() > 0) {
				sb.append(System.getProperty("line.separator"));
			}
			sb.append(ResManager.loadKDString("调整抵销分录已审核：","ModelOlapOperationTask_9", "fi-bcm-formplugin")).append(System.getProperty("line.separator"));
			for (String msg : adjust) {
				sb.append(msg);
				if (sb.length() >= 200) {
					sb.append("...");
					return sb.toString();
				}
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * 反馈进度
	 * @param num 进度
	 */
	private void feedBack(int num,boolean opType) {
		String opTip=opType ? ResManager.loadKDString("复制", "ModelOlapOperationTask_1", "fi-bcm-formplugin") : ResManager.loadKDString("清除", "ModelOlapOperationTask_2", "fi-bcm-formplugin");
		String desc=String.format(ResManager.loadKDString("开始执行数据%s", "ModelOlapOperationTask_3", "fi-bcm-formplugin"),opTip);
		// The progress text names the operation; no custom data is passed with it.
		feedbackProgress(num,desc,null);
	}

}
