/*
 * Imports conversion-difference records into the bcm_convertdiffentity entity. beforeSave first
 * resolves each row's model and fills per-model caches of existing records, templates, template
 * permissions and dimensions, and validateBillData then checks each row against those caches.
 * Validation also rewrites the left formula on the row and stores the translated formula by model
 * and row start index, and getDynamicObject reads that value back, so a row must pass validation
 * before it is built. The insert and update builders fill the header and the template, range,
 * scenario and effective-period entries. The update path deletes the stored records by id and then
 * saves the rebuilt ones.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertDiffHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ImportExportUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections4.CollectionUtils;

public class ConvertDiffImportPlugin extends AbsCommonImport {

	@Override
	public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
		super.setContext(rc, ctx, startArgs);
		// entityName is read by the delete in batchUpdateDBOpt and by newDynamicObject in
		// getDynamicObject, so it has to be set here before any save.
		this.entityName = "bcm_convertdiffentity";
		return this;
	}

	@Override
	protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
		super.beforeSave(billDatas, logger);
		// initData runs after the parent's beforeSave and fills the caches that validation and the
		// builders read.
		initData(billDatas);
	}

	/**
	 * Maps a model show number to its model id. A show number that cannot be resolved maps to 0,
	 * so the lookup is not repeated for later rows.
	 */
	private Map<String, Long> modelShowNumberofIdMap = new HashMap<>(16);
	/**
	 * Maps model id to record number to the existing records loaded in initData. The value is a
	 * list because one number can match more than one record.
	 */
	private Map<Long, Map<String, List<DynamicObject>>> convertNum2DyMap = new HashMap<>(16); // modelid,number
	/**
	 * Holds the same records keyed by name. The same row objects appear here and in
	 * convertNum2DyMap, and checkRepeatRecord relies on this.
	 */
	private Map<Long, Map<String, List<DynamicObject>>> convertName2DyMap = new HashMap<>(16); // modelid,name
	/**
	 * Maps model id to template number to the ids of the templates kept after the type and version
	 * filtering in initData. One number may map to several ids.
	 */
	private Map<Long, Map<String, Set<Long>>> tlpNumber2IdMap = new HashMap<>(16);
	/**
	 * Holds the template ids that PermClassCache returns for the NO and READ data types, per
	 * model. Validation rejects any requested template whose ids appear here.
	 */
	private Map<Long, Set<Long>> tlpNoPermIdMap = new HashMap<>(16);
	/**
	 * Holds all templates of the model, unfiltered. They are used for formula translation and by
	 * cutStr to confirm that a referenced template exists.
	 */
	private Map<Long, DynamicObjectCollection> model2TemplateMap = new HashMap<>(16);
	/**
	 * Holds each model's dimensions (number and shortnumber), which checkFormulaRight reads.
	 */
	private Map<Long, DynamicObjectCollection> model2DimMap = new HashMap<>(16);
	/**
	 * Maps model id to row start index to the translated formula. checkFormulaRight writes the
	 * value and getDynamicObject reads it back.
	 */
	private Map<Long, Map<Integer, String>> chkformulaMap = new HashMap<>(16);

	/**
	 * Lists dimension short numbers that a V formula may leave out. Any other model dimension
	 * missing from a V formula is reported as a required dimension that was not parsed.
	 */
	private Set<String> nonMustDimShortNums = Sets.newHashSet(DimTypesEnum.SCENARIO.getShortNumber(),
			DimTypesEnum.YEAR.getShortNumber(), DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.PROCESS.getShortNumber(),
			DimTypesEnum.MYCOMPANY.getShortNumber(), DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber());
	
	/**
	 * Returns the trimmed text of a cell. A Map value goes through LocaleString, and null yields
	 * an empty string, so the result can serve as a map key and inside an in filter.
	 */
	public String getLocalString(Object val) {
		if (val == null) {
			return "";
		}
		if (val instanceof Map) {
			return LocaleString.fromMap((Map) val).toString().trim();
		}
		return val.toString().trim();
	}
	
	/**
	 * Works in three passes: it resolves each row's model and gathers the requested template
	 * numbers and record numbers and names; it runs one query per model for existing records; then
	 * it loads templates, permissions and dimensions for every cached model.
	 */
	private void initData(List<ImportBillData> billDatas) {
		// Collects the template numbers requested per model across all rows, and is used to narrow
		// the template query result.
		Map<Long, Set<String>> tlpMap = new HashMap<>(16);
		Map<Long, Pair<Set<String>, Set<String>>> convertNumAndNameMap = new HashMap<>(16);
		billDatas.stream().forEach(bill -> {
			String modelShowNumber = ImportHelper.getImportBillProp(bill, "model.shownumber").toString();
			if (StringUtils.isNotEmpty(modelShowNumber)) {
				// Exceptions while resolving are swallowed and also give 0L, so an unknown model
				// and a failed lookup are both recorded as 0.
				Long modelId = this.modelShowNumberofIdMap.computeIfAbsent(modelShowNumber, k -> {
					try {
						String modelNumber = MemberReader.findModelNumberByShowNum(k);
						if (StringUtils.isNotEmpty(modelNumber)) {
							return MemberReader.findModelIdByNum(modelNumber);
						}
					} catch (Exception e) { 
					}
					return 0L;
				});
				// The id is stored on the row even when it is 0, because validateBillData reads
				// model.id to report a missing model. The rest of such a row is then skipped.
				bill.getData().put("model.id", modelId);
				if (modelId == 0) {
					return;
				}

				Object templateJson = ImportHelper.getImportBillProp(bill, "multitemplate");
				if (templateJson instanceof JSONObject) {
					String tnumber = ((JSONObject) templateJson).getString("number");
					// The number holds comma-separated template numbers; "T01,T02" adds T01 and
					// T02.
					tlpMap.computeIfAbsent(modelId, k -> new HashSet<>(16)).addAll(Arrays.asList(tnumber.split(",")));
				}

				Pair<Set<String>, Set<String>> setSetPair = convertNumAndNameMap.computeIfAbsent(modelId,
						k -> Pair.onePair(new HashSet<>(16), new HashSet<>(16)));
				// Numbers go in p1 and names in p2, collected per model so that one query per
				// model finds the existing records.
				setSetPair.p1.add(ImportHelper.getImportBillProp(bill, "number").toString());
				setSetPair.p2.add(getLocalString(ImportHelper.getImportBillProp(bill, "name")));
			}

		});

		convertNumAndNameMap.forEach((modelId, v) -> {
			QFilter qFilter = new QFilter("model", "=", modelId);
			// The filter is model = id AND (name in names OR number in numbers). A record matched
			// only by name is therefore loaded too, and each record is indexed under both its
			// number and its name.
			qFilter.and(new QFilter("name", "in", v.p2).or(new QFilter("number", "in", v.p1)));
			DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_convertdiffentity", "id,name,number",
					new QFilter[] { qFilter });
			dyns.stream().forEach(e -> {
				this.convertNum2DyMap.computeIfAbsent(modelId, k -> new HashMap<>(16))
						.computeIfAbsent(e.getString("number"), k -> new ArrayList<>(1)).add(e);
				this.convertName2DyMap.computeIfAbsent(modelId, k -> new HashMap<>(16))
						.computeIfAbsent(e.getString("name"), k -> new ArrayList<>(1)).add(e);
			});
		});
		
		// Iterates every cached show number, including those that resolved to 0 and those cached
		// by earlier calls on this instance.
		modelShowNumberofIdMap.forEach((showNumber, modelId) -> {
			QFilter[] qf = new QFilter("model", "=", modelId).toArray();
			Set<String> templateNumbers = tlpMap.getOrDefault(modelId, Collections.emptySet());
			DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity",
					"id,name,number,versionnumber,templatetype", qf);
			HashSet<Integer> templateTypes = Sets.newHashSet(TemplateTypeEnum.FIX.getType(),
					TemplateTypeEnum.DYNA.getType(),TemplateTypeEnum. DYNAMICREPORT.getType());
			// Keeps only templates that some row asked for and whose type is fixed, dynamic or
			// dynamic report. TemplateUtil.filterVersionTemplateTree is then applied to the list
			// before the ids are indexed.
			List<DynamicObject> collect = temps.stream().filter(
					e -> templateNumbers.contains(e.getString("number")) && templateTypes.contains(e.getInt("templatetype")))
					.collect(Collectors.toList());
			TemplateUtil.filterVersionTemplateTree(collect);

			Map<String, Set<Long>> tlpNumberMaps = this.tlpNumber2IdMap.computeIfAbsent(modelId,
					k -> new HashMap<String, Set<Long>>());
			collect.stream().forEach(tlp -> tlpNumberMaps.computeIfAbsent(tlp.getString("number"), k -> new HashSet<Long>()).add(tlp.getLong("id")));

			this.tlpNoPermIdMap.put(modelId, PermClassCache.getPermClassIds(modelId, "bcm_templateentity", DataTypeEnum.NO, DataTypeEnum.READ));
			// Stores the unfiltered query result, not the filtered list, so formula translation
			// and cutStr see every template of the model.
			this.model2TemplateMap.put(modelId, temps);
			DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", qf);
			this.model2DimMap.put(modelId, dims);
		});
	}

	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		if (StringUtils.isEmpty(ImportHelper.getImportBillProp(bill, "model.shownumber").toString())) {
			String fieldName = ResManager.loadKDString("体系", "ConvertDiffImportPlugin_20", "fi-bcm-formplugin", new Object[0]);
			String msg = String.format(ResManager.loadKDString("%s不能为空！", "ConvertDiffImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
					fieldName);
			return Optional.of(msg);
		}

		Long modelId = (Long) bill.getData().get("model.id");
		// 0 is the value initData stores when the show number could not be resolved.
		if (modelId == 0) {
			String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "ExchangeRateMaintainImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			return Optional.of(msg);
		}

		// A filled scenario.number cell takes precedence. The scenarios entry list is checked only
		// when that cell is empty, which matches the choice made in getScenes.
		String sceneNumber = ImportHelper.getImportBillProp(bill, "scenario.number").toString();
		if (!StringUtils.isEmpty(sceneNumber)) {
			if (sceneNumber == null || sceneNumber.isEmpty()) {
				String msg = ResManager.loadKDString("场景不能为空", "ExchangeRateMaintainImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
				return Optional.of(msg);
			}

			IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId),
					sceneNumber);
			if (scene == IDNumberTreeNode.NotFoundTreeNode) {
				String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "ConvertDiffImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
				return Optional.of(msg);
			}
		} else {
			JSONArray sceneJson = (JSONArray) ImportHelper.getImportBillProp(bill, "scenarios");
			Optional<String> scenemsg = checkApplyScenes(modelId, sceneJson);
			if (scenemsg.isPresent()) {
				return scenemsg;
			}
		}

		String number = ImportHelper.getImportBillProp(bill, "number").toString();
		if (StringUtils.isEmpty(number)) {
			String fieldName = ResManager.loadKDString("编码", "ConvertDiffImportPlugin_21", "fi-bcm-formplugin", new Object[0]);
			String msg = String.format(ResManager.loadKDString("%s不能为空！", "ConvertDiffImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
					fieldName);
			return Optional.of(msg);
		}

		// For a NEW import, any existing record found by number or name rejects the row. For other
		// import types only an ambiguous match does, via checkRepeatRecord.
		if (ImportOperateType.NEW == ImportHelper.getImportType(ctx)) {
			Optional<DynamicObject> dbOld = getDbOld(bill);
			if (dbOld.isPresent()) {
				return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "DataAuthMainImport_13", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			if (checkRepeatRecord(modelId, bill)) {
				return Optional.of(ResManager.loadKDString("本条数据已存在多条重复，无法更新。", "ConvertDiffImportPlugin_25", "fi-bcm-formplugin", new Object[0]));
			}
		}

		String lformulatemp = ImportHelper.getImportBillProp(bill, "lformulatemp").toString();
		if (StringUtils.isEmpty(lformulatemp)) {
			String fieldName = ResManager.loadKDString("左等式带模板", "ConvertDiffImportPlugin_22", "fi-bcm-formplugin", new Object[0]);
			String msg = String.format(ResManager.loadKDString("%s不能为空！", "ConvertDiffImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
					fieldName);
			return Optional.of(msg);
		}

		String rformulatemp = ImportHelper.getImportBillProp(bill, "rformulatemp").toString();
		if (StringUtils.isEmpty(rformulatemp)) {
			String fieldName = ResManager.loadKDString("右等式带模板", "ConvertDiffImportPlugin_23", "fi-bcm-formplugin", new Object[0]);
			String msg = String.format(ResManager.loadKDString("%s不能为空！", "ConvertDiffImportPlugin_5", "fi-bcm-formplugin", new Object[0]),
					fieldName);
			return Optional.of(msg);
		}

		Object templateJson = ImportHelper.getImportBillProp(bill, "multitemplate");
		if (templateJson instanceof JSONObject) {
			String tnumber = ((JSONObject) templateJson).getString("number");
			// Splitting into a set drops repeated numbers, so "T01,T01" checks T01 once.
			Set<String> templateNumbers = new HashSet<>(Arrays.asList(tnumber.split(",")));
			Map<String, Set<Long>> tplMap = tlpNumber2IdMap.getOrDefault(modelId, Collections.emptyMap());

			// A number counts as missing when no template with that number survived initData's
			// type and version filter for this model.
			List<String> collect = templateNumbers.stream().filter(tlpNumber -> !tplMap.containsKey(tlpNumber)).collect(Collectors.toList());
			if (!collect.isEmpty()) {
				String msg = String.format(
						ResManager.loadKDString("所属模板%1$s不合格编码为%2$s", "ConvertDiffImportPlugin_3", "fi-bcm-formplugin", new Object[0]),
						ResManager.loadKDString("字段所录编码在系统中不存在", "ConvertDiffImportPlugin_0", "fi-bcm-formplugin", new Object[0]), collect);
				return Optional.of(msg);
			}

			List<String> noPermNumbers = new ArrayList<String>(16);
			// Every requested template number already passed the existence check above, and only
			// the numbers this row requested are tested for permission.
			tplMap.forEach((num, ids) -> {
				if (templateNumbers.contains(num) && ids.stream().anyMatch(e -> this.tlpNoPermIdMap.get(modelId).contains(e))) {
					noPermNumbers.add(num);
				}
			});
			if (!noPermNumbers.isEmpty()) {
				String msg = String.format(ResManager.loadKDString("所属模板%1$s无权", "ConvertDiffImportPlugin_3", "fi-bcm-formplugin", new Object[0]),
						noPermNumbers);
				return Optional.of(msg);
			}
		}

		// Runs after the template checks, so only rows with valid templates reach formula
		// translation and caching.
		Optional<String> checkMsg = checkFormulaRight(modelId, bill, lformulatemp, rformulatemp);
		if (checkMsg.isPresent()) {
			return checkMsg;
		}
		// A row without an effective list is accepted, because checkEffectiveDate returns empty
		// for null.
		JSONArray effectiveJson = (JSONArray) ImportHelper.getImportBillProp(bill, "effective");
		checkMsg = checkEffectiveDate(modelId, effectiveJson);
		return checkMsg;
	}

	/**
	 * Returns true when the row's number and name cannot be tied to one stored record. That
	 * happens when two or more records share the number or the name, or when the number finds one
	 * record and the name a different one. For example, number A1 on record X and name N on record
	 * Y gives true, while both lookups finding X gives false, and so does a hit on only one side.
	 * initData put the same object into both maps, so the != reference comparison tells whether
	 * the two lookups found the same record.
	 */
	private boolean checkRepeatRecord(long modelId, ImportBillData bill) {
		List<DynamicObject> dys = convertNum2DyMap.getOrDefault(modelId, Collections.emptyMap())
				.getOrDefault(ImportHelper.getImportBillProp(bill, "number"), Collections.emptyList());
		List<DynamicObject> dys2 = convertName2DyMap.getOrDefault(modelId, Collections.emptyMap())
				.getOrDefault(getLocalString(ImportHelper.getImportBillProp(bill, "name")), Collections.emptyList());
		if (dys.size() >= 2 || dys2.size() >= 2) {
			return true;
		}
		if (dys.size() == 1 && dys2.size() == 1) {
			return dys.get(0) != dys2.get(0);
		}
		return false;
	}

	/**
	 * 获取EXCEL中的适用范围
	 */
	private List<Map<String, Object>> getEffectiveDate(Long modelId, ImportBillData bill) {
		// Builds one map per effective entry with applytype, yearscope and, when given, the
		// resolved year and period tree nodes; buildEntryentityData turns these maps into entry
		// rows. Entries where both applytype and yearscope are empty are skipped.
		JSONArray effectiveJson = (JSONArray) ImportHelper.getImportBillProp(bill, "effective");
		List<Map<String, Object>> effectivedate = new ArrayList<>(8);
		if (effectiveJson == null) {
			return effectivedate;
		}
		for (Object entryJson : effectiveJson) {
			Map<String, Object> effectivedateMap = new HashMap<>();
			Object applytype = ((JSONObject) entryJson).get("applytype");
			Object yearscope = ((JSONObject) entryJson).get("yearscope");
			if (ObjectUtils.isEmpty(applytype) && ObjectUtils.isEmpty(yearscope)) {
				continue;
			}
			effectivedateMap.put("applytype", applytype);
			effectivedateMap.put("yearscope", yearscope);

			JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
			if (yearJson != null) {
				// The member is looked up by its number within the model. For validated rows,
				// checkEffectiveDate has already rejected numbers that do not resolve.
				IDNumberTreeNode year = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId),
						yearJson.getString("number"));
				effectivedateMap.put("effectiveyear", year);
			}

			JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
			if (periodJson != null) {
				IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId),
						periodJson.getString("number"));
				effectivedateMap.put("effectiveperiod", period);
			}

			effectivedate.add(effectivedateMap);
		}

		return effectivedate;
	}

	/**
	 * 获取EXCEL中的适用情景
	 */
	private List<Map<String, Object>> getScenes(Long modelId, ImportBillData bill) {
		// Returns one map per scenario row with the keys isexcept, scenarioscope and scenariomeb
		// (the member id). buildScenesData copies every key onto an entry row as a field.
		List<Map<String, Object>> scenes = new ArrayList();
		String sceneNumber = ImportHelper.getImportBillProp(bill, "scenario.number").toString();
		// A filled scenario.number cell yields exactly one row with the fixed values "0" and "10"
		// and ignores the scenarios list.
		if (!StringUtils.isEmpty(sceneNumber)) {
			Map<String, Object> sceneMap = new HashMap<String, Object>();
			sceneMap.put("isexcept", "0");
			sceneMap.put("scenarioscope", "10");
			IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId),
					sceneNumber);
			// validateBillData has already rejected a scenario number that resolves to
			// NotFoundTreeNode.
			sceneMap.put("scenariomeb", scene.getId());
			scenes.add(sceneMap);
			return scenes;
		}

		JSONArray sceneJson = (JSONArray) ImportHelper.getImportBillProp(bill, "scenarios");
		if (sceneJson == null) {
			return scenes;
		}
		for (Object entryJson : sceneJson) {
			Map<String, Object> sceneMap = new HashMap<>();
			Object scope = ((JSONObject) entryJson).get("scenarioscope");
			Object isexcept = ((JSONObject) entryJson).get("isexcept");

			JSONObject scenejson = (JSONObject) ((JSONObject) entryJson).get("scenariomeb");
			sceneMap.put("isexcept", isexcept);
			sceneMap.put("scenarioscope", scope);

			String number = scenejson.getString("number");
			IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId),
					number);
			sceneMap.put("scenariomeb", scene.getId());

			scenes.add(sceneMap);
		}

		return scenes;
	}

	/**
	 * Runs only when no single scenario cell is filled. The list must be non-empty, and every
	 * entry needs isexcept, scenarioscope and a scenariomeb whose number exists in the model. The
	 * first bad entry's message is returned.
	 */
	private Optional<String> checkApplyScenes(Long modelId, JSONArray sceneJson) {
		if (sceneJson == null || sceneJson.isEmpty()) {
			String msg = ResManager.loadKDString("适用情景不能为空", "ConvertDiffImportPlugin_31", "fi-bcm-formplugin", new Object[0]);
			return Optional.of(msg);
		}

		for (Object entryJson : sceneJson) {
			Object scope = ((JSONObject) entryJson).get("scenarioscope");
			Object isexcept = ((JSONObject) entryJson).get("isexcept");
			if (ObjectUtils.isEmpty(isexcept) || ObjectUtils.isEmpty(scope)) {
				return Optional.of(ResManager.loadKDString("适用类型，情景范围不能为空。", "ConvertDiffImportPlugin_32", "fi-bcm-formplugin", new Object[0]));
			}
			JSONObject scenejson = (JSONObject) ((JSONObject) entryJson).get("scenariomeb");
			if (scenejson == null) {
				String msg = ResManager.loadKDString("情景不能为空。", "ConvertDiffImportPlugin_33", "fi-bcm-formplugin", new Object[0]);
				return Optional.of(msg);
			}
			IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId),
					scenejson.getString("number"));
			if (scene == IDNumberTreeNode.NotFoundTreeNode) {
				String msg = ResManager.loadKDString("系统中不存在导入的情景编码", "ConvertDiffImportPlugin_13", "fi-bcm-formplugin", new Object[0]);
				return Optional.of(msg);
			}
		}

		return Optional.empty();
	}

	/**
	 * Each entry must carry both applytype and yearscope. Year and period are optional, but when
	 * they are given their numbers must resolve in the model. The first failing entry's message is
	 * returned.
	 */
	private Optional<String> checkEffectiveDate(Long modelId, JSONArray effectiveJson) {
		if (effectiveJson == null) {
			return Optional.empty();
		}

		for (Object entryJson : effectiveJson) {
			Object applytype = ((JSONObject) entryJson).get("applytype");
			Object yearscope = ((JSONObject) entryJson).get("yearscope");
			if (ObjectUtils.isEmpty(applytype) || ObjectUtils.isEmpty(yearscope)) {
				return Optional.of(ResManager.loadKDString("适用类型，财年范围不能为空。", "ConvertDiffImportPlugin_12", "fi-bcm-formplugin", new Object[0]));
			}

			JSONObject yearJson = (JSONObject) ((JSONObject) entryJson).get("effectiveyear");
			if (yearJson != null) {
				IDNumberTreeNode year = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId),
						yearJson.getString("number"));
				if (year == IDNumberTreeNode.NotFoundTreeNode) {
					return Optional.of(ResManager.loadKDString("财年编码不存在", "LinkageMappingImport_4", "fi-bcm-formplugin", new Object[0]));
				}
			}

			JSONObject periodJson = (JSONObject) ((JSONObject) entryJson).get("effectiveperiod");
			if (periodJson != null) {
				new QFilter("number", "=", periodJson.getString("number"));
				new QFilter("model", "=", modelId);
				IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId),
						periodJson.getString("number"));
				if (period == IDNumberTreeNode.NotFoundTreeNode) {
					return Optional.of(ResManager.loadKDString("期间编码不存在", "LinkageMappingImport_5", "fi-bcm-formplugin", new Object[0]));
				}
			}
		}
		return Optional.empty();
	}

	private Optional<String> checkFormulaRight(Long modelId, ImportBillData bill, String lformulatemp, String rformulatemp) {

		DynamicObjectCollection dims = model2DimMap.get(modelId);
		// Currency is left out of the dimension numbers passed to queryDimShortNumbers. The keys
		// of the returned map become the allowed short numbers in checkFormulaTpl, where "C" is
		// added back by hand.
		List<String> selectdims = dims.stream().filter(e -> !e.getString("number").equals(DimTypesEnum.CURRENCY.getNumber())).map(p -> p.getString("number").toLowerCase(Locale.ENGLISH))
				.collect(Collectors.toList());
		Map<String, Map<String, DynamicObject>> allMember = DimensionServiceHelper.queryDimShortNumbers(selectdims, modelId);

		//校验左等式带模板合法性
		String msg = checkFormulaTpl(modelId, lformulatemp, allMember);
		if (!"1".equalsIgnoreCase(msg)) {
			return Optional.of(msg);
		} else {
			// The left side is rewritten by ConvertDiffHelper.replaceLeftformulaAT2C only after it
			// passes, and the rewritten text is put back on the row. The translation below and
			// getDynamicObject later both use the rewritten text.
			lformulatemp = ConvertDiffHelper.replaceLeftformulaAT2C(modelId, lformulatemp);
			bill.getData().put("lformulatemp", lformulatemp);
		}
		//校验右等式带模板合法性
		msg = checkFormulaTpl(modelId, rformulatemp, allMember);
		if (!"1".equalsIgnoreCase(msg)) {
			return Optional.of(msg);
		}

		String formula = lformulatemp + "=" + rformulatemp;
		// Translates the whole equation with the model's full, unfiltered template list.
		String chineseFormula = ChkFormulaServiceHelper.tranFormulasQuick(formula, modelId, 1, null,
				model2TemplateMap.get(modelId));

		// A result identical to the input is taken as a failed translation.
		if (StringUtils.equals(chineseFormula, formula)) {
			return Optional.of(ResManager.loadKDString("公式解析失败，请检查原因", "ConvertDiffImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}

		// Keyed by the row's start index so that getDynamicObject can find this row's translation.
		// getDynamicObject calls length() on the value, so a row must have passed this method
		// before it is built.
		chkformulaMap.computeIfAbsent(modelId, k -> new HashMap<>(16))
				.put(bill.getStartIndex(), chineseFormula);
		return Optional.empty();
	}

	/**
	 * One parser and one encoder are shared by all rows and used only in checkFormulaTpl.
	 */
	private ExpressParser parser = new ExpressParser();
	private EncoderService coder = new EncoderService();

	/**
	 * Returns the string "1" on success and an error message otherwise, and callers compare the
	 * result against "1". A plain number passes at once. Other text is rejected if it contains
	 * "round" in any case or yields IF, AND, OR or X formulas from the pool. Each V formula's
	 * dimensions are then checked, and finally the whole text must parse with ExpressParser.
	 */
	private String checkFormulaTpl(Long modelId, String formula, Map<String, Map<String, DynamicObject>> allMember) {
		if (StringUtils.isNotEmpty(formula)) {
			try {
				// convertBigDecimal returns null for text that is not a number, so "100" or "-2.5"
				// passes here while a V(...) expression goes on to the formula checks.
				if (!ObjectUtils.isEmpty(convertBigDecimal(formula))) {
					return "1";
				}

				if (formula.toLowerCase().contains("round")) {
					return ResManager.loadKDString("右公式不能出现IF,AND,OR,ROUND", "ConvertDiffImportPlugin_8", "fi-bcm-formplugin", new Object[0]);
				}
				
				FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(formula);
				if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null || poolMng.pull("X") != null) {
					return ResManager.loadKDString("右公式不能出现IF,AND,OR,ROUND,X", "ConvertDiffImportPlugin_26", "fi-bcm-formplugin", new Object[0]);
				}

				List<IFormula> vformulas = poolMng.pull("V");
				if (vformulas != null) {
					// The allowed short numbers are the model's dimensions plus "C", which was
					// left out of the dimension query.
					Set<String> dimShortNums = allMember.keySet().stream().collect(Collectors.toSet());
					dimShortNums.add("C");
					StringJoiner sb = new StringJoiner("\n");
					for (IFormula vformula : vformulas) {
						// temp is a per-formula copy, and each dimension the translation reports
						// is removed from it. A second removal of the same short number fails and
						// is reported as a duplicate, and whatever is left afterwards are
						// dimensions the formula never named.
						Set<String> temp = new HashSet<>(dimShortNums);
						ChkFormulaServiceHelper.translateChkformla(vformula.toString(), modelId, 1, (dimShortNumber) -> {
							if (!dimShortNums.contains(dimShortNumber)) {
								sb.add(String.format(
										ResManager.loadKDString("导入%1$s公式中的维度%2$s不存在，请检查后重试。", "ConvertDiffImportPlugin_28", "fi-bcm-formplugin", new Object[0]),
										vformula.toString(), dimShortNumber));
							} else if (!temp.remove(dimShortNumber)){
								sb.add(String.format(
										ResManager.loadKDString("导入%1$s公式中的维度%2$s已重复，请检查后重试。", "ConvertDiffImportPlugin_27", "fi-bcm-formplugin", new Object[0]),
										vformula.toString(), dimShortNumber));
							}
						}, (shortNum, memberNumber) -> {
							// For "C" the member must be empty, CvtAfter or CvtBefore. The
							// callback returns true only for "C".
							if ("C".equals(shortNum)) {
								if (StringUtils.isNotEmpty(memberNumber) && !memberNumber.equals("CvtAfter") && !memberNumber.equals("CvtBefore")) {
									sb.add(String.format(ResManager.loadKDString("导入%1$s公式中的维度%2$s不合法，请检查后重试。", "ConvertDiffImportPlugin_30", "fi-bcm-formplugin", new Object[0]),
											vformula.toString(), shortNum));
								}
								return true;
							}
							return false;
						}, true);
						// Leftover dimensions outside nonMustDimShortNums are required ones. If
						// temp ends as the scenario short number plus one other short number, only
						// the other one is reported.
						List<String> collect = temp.stream().filter(e -> !nonMustDimShortNums.contains(e)).collect(Collectors.toList());
						if (!collect.isEmpty()) {
							sb.add(String.format(ResManager.loadKDString("导入%1$s公式中的必录维度%2$s未解析到，请检查后重试。", "ConvertDiffImportPlugin_29", "fi-bcm-formplugin", new Object[0]),
									vformula.toString(), collect.toString()));
						}
					}
					// Messages from all V formulas are joined by newlines and returned together
					// instead of stopping at the first.
					if (StringUtils.isNotEmpty(sb.toString())) {
						return sb.toString();
					}
				}
				
				try {
					parser.parse(formula, coder);
					return "1";
				} catch (Exception e) {
					return ResManager.loadKDString("公式解析失败，请检查原因", "ConvertDiffImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
				}

			} catch (KDBizException e) {
				return e.getMessage();
			} catch (Exception e) {
				return String.format(ResManager.loadKDString("体系下不存在维度,公式填写错误。", "ConvertDiffImportPlugin_9", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			return ResManager.loadKDString("公式不能为空", "ConvertDiffImportPlugin_11", "fi-bcm-formplugin", new Object[0]);
		}
	}

	/**
	 * Parses the text of the value and sets the scale to 15 with HALF_UP, so "1.5" becomes
	 * 1.500000000000000. Empty input, or text BigDecimal cannot parse, gives null instead of an
	 * exception.
	 */
	private BigDecimal convertBigDecimal(Object account) {
		if (ObjectUtils.isEmpty(account)) {
			return null;
		}
		try {
			return new BigDecimal(account.toString()).setScale(15, RoundingMode.HALF_UP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Finds the stored record for a row by number first and, only if none matches, by name. When
	 * several match, the first one from the initData query is returned. Only the caches are read,
	 * and no query is run.
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		Long modelId = (Long) rowData.getData().get("model.id");
		List<DynamicObject> dyns = this.convertNum2DyMap.getOrDefault(modelId, Collections.emptyMap())
				.get(ImportHelper.getImportBillProp(rowData, "number"));
		if (CollectionUtils.isEmpty(dyns)) {
			dyns = this.convertName2DyMap.getOrDefault(modelId, Collections.emptyMap())
					.get(getLocalString(ImportHelper.getImportBillProp(rowData, "name")));
		}
		return CollectionUtils.isEmpty(dyns) ? Optional.empty() : Optional.of(dyns.get(0));
	}

	/**
	 * Builds new records and stamps the creator and create time with the current user and server
	 * time; the modifier fields are left unset here.
	 */
	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			DynamicObject dyn = getDynamicObject(billDataList.get(i));
			dyn.set("creator", RequestContext.get().getCurrUserId());
			dyn.set("createtime", TimeServiceHelper.now());
			dys[i] = dyn;
		}
		return dys;
	}

	/**
	 * Builds the rebuilt records and stamps the modifier and modify time. The creator fields are
	 * not set on these objects.
	 */
	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		DynamicObject[] dys = new DynamicObject[billDataList.size()];
		for (int i = 0; i < billDataList.size(); i++) {
			DynamicObject dyn = getDynamicObject(billDataList.get(i));
			dyn.set("modifier", RequestContext.get().getCurrUserId());
			dyn.set("modifytime", TimeServiceHelper.now());
			dys[i] = dyn;
		}
		return dys;
	}
	
    /**
     * An update replaces records: the stored records with the rebuilt objects' ids are deleted,
     * and then the rebuilt objects, whose entry rows come only from the import row, are saved.
     */
    @Override
    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
    	DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
    	 if (dys != null) {
             Set<Long> ids = Arrays.stream(dys).map(e -> e.getLong("id")).collect(Collectors.toSet());
             //先删除原有数据
             DeleteServiceHelper.delete(entityName, new QFilter[] {new QFilter("id", "in", ids)});
         }
         SaveServiceHelper.save(dys);
 	}

	/**
	 * Maps one import row to a new entity object. The id is copied only when the row carries one.
	 * The method reads the initData caches and the formula that checkFormulaRight cached for the
	 * row's start index.
	 */
	private DynamicObject getDynamicObject(ImportBillData rowData) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);

		if (rowData.getData().containsKey("id")) {
			dyn.set("id", ImportHelper.getImportBillProp(rowData, "id"));
		}

		Long modelId = (Long) rowData.getData().get("model.id");
		dyn.set("model", modelId);
		Object name = ImportHelper.getImportBillProp(rowData, "name");
		if (name instanceof Map) {
			dyn.set("name", LocaleString.fromMap((Map)name).toString().trim());
		} else {
			dyn.set("name", name.toString().trim());
		}
		String number = ImportHelper.getImportBillProp(rowData, "number").toString();
		dyn.set("number", number);

		String status = ImportHelper.getImportBillProp(rowData, "status").toString();
		dyn.set("status", status);
		String description = ImportHelper.getImportBillProp(rowData, "description").toString();
		dyn.set("description", description);

		setMultitemplateData(dyn, rowData);

		String priority = (String) ImportHelper.getImportBillProp(rowData, "priority");
		Boolean unbizrule = (Boolean) ImportHelper.getImportBillProp(rowData, "unbizrule");
		dyn.set("priority", priority);
		// When unbizrule is null, 1 is stored; otherwise the flag itself is stored.
		dyn.set("unbizrule", unbizrule == null ? 1 : unbizrule);

		// Entry collections are filled in the order range dimensions, scenarios, effective
		// periods, and each helper appends rows to this freshly created object.
		setRangeDimData(dyn, rowData);
		buildScenesData(dyn, rowData);
		buildEntryentityData(dyn, rowData);

		String lformulatemp = ImportHelper.getImportBillProp(rowData, "lformulatemp").toString();
		String rformulatemp = ImportHelper.getImportBillProp(rowData, "rformulatemp").toString();
		// cutTpl removes the "@TMP. template references, so leftformula and rightformula hold the
		// formula without templates while lformulatemp and rformulatemp keep them.
		String leftformula = cutTpl(lformulatemp, modelId);
		String rightformula = cutTpl(rformulatemp, modelId);
		String vformula = leftformula + "=" + rightformula;

		String chineseFormula = this.chkformulaMap.getOrDefault(modelId, Collections.emptyMap())
				.get(rowData.getStartIndex());
		dyn.set("vformula", vformula);
		dyn.set("chineseformula", chineseFormula);
		// chformula is capped at 255 characters: a 300-character translation becomes its first 252
		// characters plus "...", 255 in all.
		dyn.set("chformula", chineseFormula.length() > 255 ? chineseFormula.substring(0, 252) + "..." : chineseFormula);
		dyn.set("leftformula", leftformula);
		dyn.set("lformulatemp", lformulatemp);
		dyn.set("rightformula", rightformula);
		dyn.set("rformulatemp", rformulatemp);

		return dyn;
	}

	/**
	 * Adds one multitemplate entry row per template id for each distinct requested number, so a
	 * number that maps to two ids adds two rows. It depends on validation having confirmed that
	 * every requested number is a key in tlpNumber2IdMap for this model.
	 */
	private void setMultitemplateData(DynamicObject dyn, ImportBillData rowData) {
		Object templateJson = ImportHelper.getImportBillProp(rowData, "multitemplate");
		if (!(templateJson instanceof JSONObject)) {
			return;
		}

		String tnumber = ((JSONObject) templateJson).getString("number");
		Set<String> templateNumbers = new HashSet<String>(Arrays.asList(tnumber.split(",")));
		Map<String, Set<Long>> tlpNumber2Ids = this.tlpNumber2IdMap.get(dyn.getLong("model"));
		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("multitemplate");
		templateNumbers.stream().forEach(e -> tlpNumber2Ids.get(e).stream().forEach(multitemplate -> {
			DynamicObject newEntryObj = entry.addNew();
			newEntryObj.set("fbasedataid_id", multitemplate);
		}));
	}

	/**
	 * ImportExportUtils.cutDimStr parses rangetxt into dimension id to member id to a details map.
	 * Each member becomes one entryentity row holding its dimension id, and the details' id goes
	 * into membbound.
	 */
	private void setRangeDimData(DynamicObject dyn, ImportBillData rowData) {
		DynamicObjectCollection mem = dyn.getDynamicObjectCollection("entryentity");
		String rangetxt = ImportHelper.getImportBillProp(rowData, "rangetxt").toString();

		Map<Long, Map<Long, Map<String, Object>>> dimMap = new HashMap<>();
		new ImportExportUtils(dyn.getLong("model")).cutDimStr(rangetxt, dimMap);
		for (Map.Entry<Long, Map<Long, Map<String, Object>>> en : dimMap.entrySet()) {
			for (Map.Entry<Long, Map<String, Object>> en2 : en.getValue().entrySet()) {
				DynamicObject mementry = mem.addNew();
				mementry.set("memberid", en2.getKey());
				mementry.set("membbound", en2.getValue().get("id"));
				mementry.set("dimension", en.getKey());
			}
		}

		// Both text fields stay unset when rangetxt is empty. scopetxt uses the same cap of 252
		// characters plus "..." as chformula.
		if (StringUtils.isNotEmpty(rangetxt)) {
			dyn.set("rangetxt", rangetxt);
			dyn.set("scopetxt", rangetxt.length() > 255 ? rangetxt.substring(0, 252) + "..." : rangetxt);
		}
	}

	/**
	 * Copies each map from getScenes onto a new scenarios row key by key, and numbers the rows
	 * through seq starting at 0.
	 */
	private void buildScenesData(DynamicObject dyn, ImportBillData rowData) {

		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("scenarios");
		List<Map<String, Object>> sceneData = getScenes(dyn.getLong("model"), rowData);
		int seq = 0;
		for (Map<String, Object> one : sceneData) {
			DynamicObject rowObj = entry.addNew();
			one.forEach((k, v) -> rowObj.set(k, v));
			rowObj.set("seq", seq);
			seq++;
		}
	}

	/**
	 * Writes one effective row per map from getEffectiveDate and builds the periodtxt summary at
	 * the same time. An entry with applytype 1, a year member and yearscope 4 appends the apply
	 * label, the year's name, the label for the selected and later years, and ';'.
	 */
	private void buildEntryentityData(DynamicObject dyn, ImportBillData rowData) {
		DynamicObjectCollection entry = dyn.getDynamicObjectCollection("effective");
		StringBuilder sb = new StringBuilder();
		List<Map<String, Object>> effectivedate = getEffectiveDate(dyn.getLong("model"), rowData);

		effectivedate.forEach(p -> {
			DynamicObject newEntryObj = entry.addNew();
			newEntryObj.set("applytype", p.get("applytype"));

			sb.append("1".equals(p.get("applytype").toString()) ? ResManager.loadKDString("适用", "ConvertDiffImportPlugin_14", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("例外", "ConvertDiffImportPlugin_15", "fi-bcm-formplugin", new Object[0]));
			IDNumberTreeNode year = (IDNumberTreeNode) p.get("effectiveyear");
			if (year != null) {
				newEntryObj.set("effectiveyear", year.getId());
				sb.append(year.getName());
			}
			// An empty yearscope is stored as 2. The switch below reads the raw value, so an empty
			// value falls to the default label, just as 2 does.
			newEntryObj.set("yearscope", ObjectUtils.isEmpty(p.get("yearscope")) ? 2 : p.get("yearscope"));
			switch (p.get("yearscope") + "") {
			case "3":
				sb.append(ResManager.loadKDString("已选及之前财年", "ConvertDiffImportPlugin_16", "fi-bcm-formplugin", new Object[0]));
				break;
			case "4":
				sb.append(ResManager.loadKDString("已选及之后财年", "ConvertDiffImportPlugin_17", "fi-bcm-formplugin", new Object[0]));
				break;
			default:
				sb.append(ResManager.loadKDString("仅已选财年", "ConvertDiffImportPlugin_18", "fi-bcm-formplugin", new Object[0]));
			}
			IDNumberTreeNode period = (IDNumberTreeNode) p.get("effectiveperiod");
			if (period != null) {
				newEntryObj.set("effectiveperiod", period.getId());
				sb.append(period.getName());
			}
			sb.append(';');
		});
		dyn.set("periodtxt", sb.toString());
	}

	private String cutTpl(String rightFormula, Long modelId) {
		while (rightFormula.contains("\"@TMP.")) {
			rightFormula = cutStr(rightFormula, "\"@TMP.", modelId);
		}
		return rightFormula;
	}

	private String cutStr(String r, String string, Long modelId) {
		if (!r.contains(string)) {
			return r;
		}
		int i = r.indexOf(string);
		int j = i + 1;
		while (j < r.length() && r.charAt(j) != '"') {
			j++;
		}
		j++;
		if (r.charAt(j) != ',') {
			i--;
		} else {
			j++;
		}
		// tmpNum is the text between the "@TMP." prefix and the closing quote. The window is taken
		// from the reference itself, since the i and j shifts above differ between the branches.
		String tmpNum = r.substring(r.indexOf(string) + string.length(), r.indexOf('"', r.indexOf(string) + 1));

		// The reference is checked against all templates of the model, not only those the row
		// listed in multitemplate.
		if (!model2TemplateMap.get(modelId).stream().anyMatch(e -> e.getString("number").equals(tmpNum))) {
			throw new KDBizException(
					ResManager.loadKDString("%s模板不存在", "ConvertDiffImportPlugin_10", "fi-bcm-formplugin", new Object[] { tmpNum }));
		}

		// i and j were shifted above so that exactly one comma next to the reference is cut out
		// with it.
		String tmp = r.substring(0, i) + r.substring(j);
		if (tmp.contains(string)) {
			return cutStr(tmp, string, modelId);
		} else {
			return tmp;
		}
	}

}
