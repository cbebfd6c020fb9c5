/*
 * Imports static shareholding relations (bcm_invrelation objects) from rows uploaded on a search
 * page, inserting new relations and updating existing ones. beforeSave reads the model, scheme,
 * scenario, year, period, permitted merge nodes and selected node from the parent page into
 * fields, and empties the batch if any is missing. save relies on those fields: it loads relation
 * types, existing relations, template lookups and the highest sequence per type, then checks each
 * row, builds a relation object, attaches template entries and checks the object. Rows that pass
 * go into insert or update sets, which are saved in bulk after the loop, followed by change logs
 * and one operation log with success and failure counts.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.helper.InvStaticStockRatioHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.service.InvShareholdingValidator;
import kd.fi.bcm.business.invest.service.InvValidateHelper;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * desc: 查询页面导入的静态股比
 */
public class InvRelationSearchImportNewPlugin extends BatchImportPlugin {

    /**
     * Logger used only when reading the parent page fails in intModelAndPermMap.
     */
    private static Log log = LogFactory.getLog(InvShareRelaImportNewPlugin.class);
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
	/**
	 * 股比类型 -> 最大序号
	 */
	private Map<String, Integer> relationType2Seq = new HashMap<>(16);

	/**
	 * 选中体系
	 */
	private DynamicObject model;
	/**
	 * 选中的合并方案
	 */
	private DynamicObject cslScheme;
	/**
	 * 选中情景
	 */
	private DynamicObject scenario;
	/**
	 * 选中财年
	 */
	private DynamicObject year;
	/**
	 * 选中期间
	 */
	private DynamicObject period;
	/**
	 * 有权限的number->baseid
	 * 导入的权限作用于这些节点下面
	 */
	private Map<String, Long> mergeNumber2BaseId;
	/**
	 * 选中的合并节点
	 */
	private long selectedNodeId;
	/**
	 * 股比关系类型 number-name
	 */
	private Map<String, String> relationTypeNumber2Name;
	/**
	 * 所有的历史关系
	 */
	private Map<String, DynamicObject> collect;
	/**
	 * 体系下的权益模板 编码-id
	 */
	private Map<String, Long> limTempNumber2Dy;
	/**
	 * 体系下的底稿模板 编码-分组
	 */
	private Map<String, Long> tempNumberToGroup;
	/**
	 * 底稿分录 table sheetTemplateNumber-entryNumber-entryId
	 */
	private final Table<String, String, Long> sheetEntryTable = HashBasedTable.create();

	/**
	 * 强制批量导入
	 */
	@Override
	protected boolean isForceBatch() {
		return true;
	}

	/**
	 * 每批导入的数量
	 */
	@Override
	protected int getBatchImportSize() {
		return 50000;
	}

	/**
	 * Loads the parent page selections into fields. If any of them is absent, no permitted merge
	 * node was found or no node is selected, one operation log counts every row as failed and the
	 * list is cleared, so no row of the batch is saved.
	 */
	@Override
	public void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
		//加载重要维度信息
		intModelAndPermMap();
		if (Objects.isNull(model)
				|| Objects.isNull(cslScheme)
				|| Objects.isNull(scenario)
				|| Objects.isNull(year)
				|| Objects.isNull(period)
				|| Objects.isNull(mergeNumber2BaseId) || mergeNumber2BaseId.isEmpty()
				|| selectedNodeId == 0L) {
			// The whole batch is reported as the total, with zero successes.
			writeOperationLog(ResManager.loadKDString("f7维度信息不足 ", "InvRelationSearchImportNewPlugin_1", FI_BCM_FORM_PLUGIN), billDatas.size(), 0);
			billDatas.clear();
		}

		super.beforeSave(billDatas, logger);
	}

	/**
	 * Rows are handled in input order, and the index i stored in each BillResult ties a result
	 * back to its spreadsheet row. Nothing reaches the database until the loop ends; a row failing
	 * either check stage is only reported, while the other rows still save.
	 */
	@SuppressWarnings("null")
	@Override
	public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		long modelId = model.getLong("id");
		long yearId = year.getLong("id");
		long scenarioId = scenario.getLong("id");
		long periodId = period.getLong("id");
		// Base ids of the permitted merge nodes, used to load the existing relations these rows
		// may match.
		Collection<Long> baseIds = mergeNumber2BaseId.values();
		//准备基础数据
		prepareData(modelId, yearId, scenarioId, periodId, baseIds);

		//日志
		InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId,
				MemberReader.findEntityMemberById(modelId, baseIds.iterator().next()).getBaseTreeNode().getId());
		// The log context uses the base tree node of the first permitted merge node in the map's
		// iteration order.
		InvRelationLogService invRelationLogService = InvRelationLogService.logWithStaticChange(logContext);

		String modelNum = MemberReader.findModelNumberById(modelId);
		// Rows matching an existing relation go to needUpdateData and the others to
		// needNewSaveData; both sets are written together after the loop.
		Set<DynamicObject> needUpdateData = new HashSet<>(16);
		Set<DynamicObject> needNewSaveData = new HashSet<>(16);
		// Supplies ids for relations that have no existing match.
		GlobalIdDistributer idDistributor = new GlobalIdDistributer();
		Date now = TimeServiceHelper.now();
		Long userId = RequestContext.get().getCurrUserId();
		// NEW or OVERRIDE from the import context decides which existence check validationData
		// applies.
		ImportOperateType importType = ImportHelper.getImportType(ctx);
		List<Map<String, Object>> rowRs = new ArrayList<>(16);
		// Both check chains are built once and reused for every row.
		InvValidateHelper<JSONObject> jsonValidateHelper = jsonObjectValidateHelper();
		InvValidateHelper<DynamicObject> dynamicValidateHelper = dynObjectValidateHelper();
		for (int i = 0; i < importBillDataList.size(); i++) {
			ImportBillData importBillData = importBillDataList.get(i);
			JSONObject data = importBillData.getData();
			// Key in the form org&shareholder&investee&type, e.g. M1&S1&I1&T1, the same form the
			// existing relations were keyed with in prepareData.
			String key = generateKey(data);

			DynamicObject dynamicObject = collect.get(key);
			//jsonValidate
			BillResult rs = validationData(importType, data, generateKeyName(data, relationTypeNumber2Name), dynamicObject, jsonValidateHelper);
			rs.setIndex(i);
			if (!rs.isSucess()) {
				result.setSuccess(false);
				rowRs.add(rs.toMap());
			} else {
				String relationType = data.getString("invrelatype");
				DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
				Consumer<DynamicObject> renderDataCompute;
				Runnable runLog;
				// An existing relation is copied field by field and keeps its id, so saving it
				// updates that relation instead of adding one.
				if (Objects.nonNull(dynamicObject)) {
					DynamicObjectUtils.copy(dynamicObject, newDynObject);
					newDynObject.set("id", dynamicObject.getLong("id"));
					renderDataCompute = needUpdateData::add;
					// A soft-deleted relation being revived takes the next number of its type,
					// e.g. highest 3 gives 4. If the type has no entry, computeIfPresent returns
					// null, 0 is used and no entry is added.
					if (InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode().equals(dynamicObject.getString("isdelete"))) {
						Integer seq = relationType2Seq.computeIfPresent(relationType, (k, v) -> v + 1);
						newDynObject.set("relaseq", seq == null ? 0 : seq);
						// A revived relation is logged with no earlier state; a live one below is
						// logged with its current object as the earlier state.
						runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Collections.emptyList());
					} else {
						runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Lists.newArrayList(dynamicObject));
					}
				} else {
					newDynObject.set("id", idDistributor.getLongId());
					// Every new row of a type that is already known takes a fresh number, so two
					// new rows of a type whose highest number is 3 get 4 and 5. A type with no
					// earlier relation is added at 0, so its next new row gets 1.
					Integer seq = relationType2Seq.merge(relationType, 0, (v, d) -> v + 1);
					newDynObject.set("relaseq", seq == null ? 0 : seq);
					renderDataCompute = needNewSaveData::add;
					runLog = () -> invRelationLogService.collectStaticChange(newDynObject, Collections.emptyList());
				}

				// Each of these four fields is set only when the row's value matches the parent
				// page selection; getF7Id explains the null case.
				newDynObject.set("model", getF7Id(data, model, "model", "shownumber"));
				newDynObject.set("scenario", getF7Id(data, scenario, "scenario", "number"));
				newDynObject.set("year", getF7Id(data, year, "year", "number"));
				newDynObject.set("period", getF7Id(data, period, "period", "number"));
				// Stores the merge node's base id (copyfrom, or its own id), or null when the
				// row's node is not among the permitted nodes, which the orgunit baseDataNotNull
				// check then reports.
				Long baseOrgId = getBaseId(data, mergeNumber2BaseId, "orgunit");
				newDynObject.set("orgunit", baseOrgId);
				// The shareholder is resolved by number in the intercompany dimension of the
				// model.
				newDynObject.set("shareholder", getMemberId(modelNum, data, DimTypesEnum.INTERCOMPANY.getNumber(),
						"shareholder"));

				// The investee is looked up per row by number within the model, among members that
				// are not exchange-rate members and are leaves or independent orgs. The first
				// match is used; with no match 0 is stored and left to
				// staticStockInvestedCompanyNotNull.
				QFBuilder qfBuilder = new QFBuilder("number", "=", getNumberFromJson(data, "investeecompany")).and("model", "=", modelId)
						.and("isexchangerate", "=", "0").and(new QFilter("isleaf", "=", "1").or("isindependentorg", "=", "1"));
				DynamicObjectCollection collection =
						QueryServiceHelper.query("bcm_entitymembertree", "id", qfBuilder.toArray());

				newDynObject.set("investeecompany", collection.isEmpty() ? 0L : collection.get(0).getLong("id"));
				newDynObject.set("invrelatype", relationType);
				newDynObject.set("equvscale", data.getBigDecimal("equvscale"));
				newDynObject.set("confirmscale", data.getBigDecimal("confirmscale"));
				newDynObject.set("minconfirmscale", data.getBigDecimal("minconfirmscale"));
				newDynObject.set("isusedinvrule", data.get("isusedinvrule"));
				newDynObject.set("isconfirmed", data.get("isconfirmed"));
				// Every imported row is stored with the save status, which also revives a
				// soft-deleted relation.
				newDynObject.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
				newDynObject.set("modifier", userId);
				newDynObject.set("modifytime", now);

				//模板的新增
				DynamicObjectCollection limTemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
				// Entries copied from an existing relation are cleared, so the imported template
				// lists replace them rather than add to them.
				limTemplate.clear();
				DynamicObjectCollection effectTemps = newDynObject.getDynamicObjectCollection("effecttemp");
				effectTemps.clear();
				// Both the equity templates and the sheet-template entries are added to the
				// effecttemp collection. Template problems do not stop the row; their messages
				// join the object check results.
				Pair<Set<String>, Set<String>> warringNumbers = importTemplate(data, effectTemps);
				Pair<Set<String>, Set<String>> warringNewNumbers = importNewTemplate(data, effectTemps);

				// Object-level checks, run after all fields are set because they read the resolved
				// ids.
				List<String> dyCheckRs = dynamicValidateHelper.doValidate(newDynObject);
				addTemplateCheckMsg(warringNumbers, dyCheckRs);
				addNewTemplateCheckMsg(warringNewNumbers, dyCheckRs);
				// Any message from the object checks or template parsing fails the row, and it is
				// neither queued nor logged.
				if (!dyCheckRs.isEmpty()) {
					rs.setMessage(String.join(" ", dyCheckRs));
					rs.setSucess(false);
					result.setSuccess(false);
					rowRs.add(rs.toMap());
				} else {
					// Only passing rows are queued and logged, so the change log matches what is
					// saved.
					rs.setId(newDynObject.getLong("id"));
					rowRs.add(rs.toMap());
					renderDataCompute.accept(newDynObject);
					runLog.run();
				}
			}
		}
		// New relations are inserted first, then updates applied, then the collected change logs
		// saved under the static import operation.
		InvStaticStockRatioHelper.newAddSave(needNewSaveData);
		InvStaticStockRatioHelper.updateStockRadioInfo(needUpdateData);
		invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.IMPORT_STATIC);
		result.setData(rowRs);
		// Writes the operation log with the success count of this batch.
		logSuccess(importBillDataList, logger, needUpdateData, needNewSaveData);
		return result;
	}

	/**
	 * Turns the two sets from importNewTemplate into messages: one listing unknown template|entry
	 * items and one listing isExcept codes outside ExceptEnum, each joined with 、 and each added
	 * only when its set is non-empty.
	 */
	private void addNewTemplateCheckMsg(Pair<Set<String>, Set<String>> warringNewNumbers, List<String> dyCheckRs) {
		Set<String> noThisTempNumbers = warringNewNumbers.p1;
		if (!noThisTempNumbers.isEmpty()) {
			String msg = ResManager.loadKDString("当前体系不存在模板编码|分录编码为%1$s的底稿模板分录配置。",
					"InvRelationSearchImportNewPlugin_21",
					"fi-bcm-formplugin", new Object[0]);
			dyCheckRs.add(String.format(msg,
					String.join("、",noThisTempNumbers)));
		}
		Set<String> isExceptOutOfEnum = warringNewNumbers.p2;
		if (!isExceptOutOfEnum.isEmpty()) {
			String msg = ResManager.loadKDString("%1$s超出是否适用取值范围{0：适用，1：例外}",
					"InvRelationSearchImportNewPlugin_22",
					"fi-bcm-formplugin", new Object[0]);
			dyCheckRs.add(String.format(msg,
					String.join("、",isExceptOutOfEnum)));
		}
	}


	/**
	 * Reads effectnewtempnumbers as a comma list of items like T1|E1@0: sheet template number,
	 * entry number and isExcept code. A missing field gives no items. An item lacking @ or | or
	 * whose pair is not in sheetEntryTable is reported whole as unknown; a known pair with a code
	 * outside ExceptEnum reports the code; otherwise a config row is added.
	 */
	private Pair<Set<String>, Set<String>> importNewTemplate(JSONObject data, DynamicObjectCollection effectTemps) {
		Set<String> noThisTempNumbers = new HashSet<>(16);
		Set<String> isExceptOutOfEnum = new HashSet<>(16);
		String[] numbers = Optional.ofNullable(data.getString("effectnewtempnumbers"))
				.map(templates -> templates.split(","))
				.orElseGet(() -> new String[0]);
		for (String number : numbers) {
			// split without a limit drops a trailing empty part, so T1|E1@ has length 1 and is
			// reported as unknown.
			String[] numberAndIsExceptConfig = number.split("@");
			String[] tempNumbers;
			String tempNumber;
			String sheetEntryNumber;
			Long id;
			if (numberAndIsExceptConfig.length < 2
					|| (tempNumbers = numberAndIsExceptConfig[0].split("\\|")).length < 2
					|| (id = sheetEntryTable.get((tempNumber = tempNumbers[0]), (sheetEntryNumber = tempNumbers[1]))) == null) {
				noThisTempNumbers.add(number);
			} else {
				String isExcept = numberAndIsExceptConfig[1];
				if (InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
					isExceptOutOfEnum.add(isExcept);
				} else {
					DynamicObject configRow = effectTemps.addNew();
					// The template's group is 0 when the template number has no group entry.
					Long group = tempNumberToGroup.getOrDefault(tempNumber, 0L);
					configRow.set("temtype", "bcm_invsheetttplentrys");
					configRow.set("temp", id);
					configRow.set("isexcept", isExcept);
					configRow.set("group", group);
					configRow.set("number",sheetEntryNumber);
				}
			}
		}
		return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
	}

	/**
	 * Same two messages as addNewTemplateCheckMsg, but the first one names unknown equity template
	 * numbers.
	 */
	private void addTemplateCheckMsg(Pair<Set<String>, Set<String>> warningNumbers, List<String> dyCheckRs) {
		Set<String> noThisTempNumbers = warningNumbers.p1;
		if (!noThisTempNumbers.isEmpty()) {
			String msg = ResManager.loadKDString("当前体系不存在编码为%1$s的权益模板。",
					"InvRelationSearchImportNewPlugin_23",
					"fi-bcm-formplugin", new Object[0]);
			dyCheckRs.add(String.format(msg,
					String.join("、",noThisTempNumbers)));
		}
		Set<String> isExceptOutOfEnum = warningNumbers.p2;
		if (!isExceptOutOfEnum.isEmpty()) {
			String msg = ResManager.loadKDString("%1$s超出是否适用取值范围{0：适用，1：例外}",
					"InvRelationSearchImportNewPlugin_22",
					"fi-bcm-formplugin", new Object[0]);
			dyCheckRs.add(String.format(msg,
					String.join("、",isExceptOutOfEnum)));
		}
	}


	/**
	 * 过滤模板,并加到新的dy中去
	 * 返回模板引入校验的错误,如果模板数据没有,则可以回显错误提示
	 * pair,第一个代表没有找到的模板的编码,第二个代表是否例外超出取值范围的编码
	 */
	private Pair<Set<String>, Set<String>> importTemplate(JSONObject data, DynamicObjectCollection limTemplate) {
		Set<String> noThisTempNumbers = new HashSet<>(16);
		Set<String> isExceptOutOfEnum = new HashSet<>(16);
		// Reads invelimtemplate.number as a comma list. Each item is an equity template number,
		// optionally followed by @code, e.g. L1@1; without @ the code defaults to applicable.
		String[] numbers = Optional.ofNullable(data.getJSONObject("invelimtemplate"))
				.map(jsonObject -> jsonObject.getString("number"))
				.map(templates -> templates.split(","))
				.orElseGet(() -> new String[0]);
		for (String number : numbers) {
			String isExcept = InvStaticStockRatioConstant.ExceptEnum.APPLICABLE.getCode();
			if (number.contains("@")) {
				// The -1 limit keeps an empty code, so L1@ yields code "", which then faces the
				// enum check.
				String[] split = number.split("@", -1);
				number = split[0];
				isExcept = split[1];
			}
			// An unknown template number is reported before its code is checked, so a bad code on
			// an unknown template is not reported.
			Long id = limTempNumber2Dy.get(number);
			if (id == null) {
				noThisTempNumbers.add(number);
			} else if (InvStaticStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
				isExceptOutOfEnum.add(isExcept);
			} else {
				DynamicObject configRow = limTemplate.addNew();
				configRow.set("temtype", "bcm_invelimtemplatebase");
				configRow.set("temp", id);
				configRow.set("isexcept", isExcept);
			}
		}
		return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
	}

	/**
	 * 准备基础数据
	 * 股比关系类型、已有的静态股比关系
	 * 体系下的权益模板-编码 id  底稿模板
	 */
	private void prepareData(long modelId, long yearId, long scenarioId, long periodId, Collection<Long> baseIds) {
		// Relation types are keyed by number with their name in the current locale; validationData
		// rejects types missing here.
		relationTypeNumber2Name = new HashMap<>(16);
		InvRelationTypeHelper.consumeStaticRelationsType(model.getLong("id"),
				(TripleConsumer) (number, name, isUse) -> {
					relationTypeNumber2Name.put((String) number, ((ILocaleString) name).getLocaleValue());
				});
		// Loads existing relations for the selected model, scenario, year and period under the
		// permitted nodes, with the number fields generateKey needs.
		DynamicObjectCollection dynamicObjects = InvStaticStockRatioHelper.loadRelationByF7(
				modelId, scenarioId, yearId, periodId, baseIds,
				InvStaticStockRatioConstant.selectFields("orgunit.number",
						"shareholder.number",
						"investeecompany.number"));
		//体系下的权益模板-编码 id
		//底稿模板
		effectTempCanUse(modelId, yearId, periodId);
		// peek records the highest relaseq per type, e.g. T1 rows with 2 and 5 leave 5. The
		// terminal collect consumes every element, so every row is seen; on a duplicate key the
		// first loaded relation is kept.
		collect = dynamicObjects.stream()
				//记录每种股比类型的最大序号
				.peek(dy -> {
					String relationType = dy.getString("invrelatype");
					int seq = dy.getInt("relaseq");
					Integer integer = relationType2Seq.computeIfPresent(relationType, (k, v) -> Math.max(v, seq));
					if (Objects.isNull(integer)) {
						relationType2Seq.put(relationType, seq);
					}
				})
				.collect(Collectors.toMap(this::generateKey, e -> e, (v1, v2) -> v1));
	}

	/**
	 * 体系下的权益模板-编码 id
	 *底稿模板-底稿模板-底稿模板分录
	 * sheetTemplate number -> sheet group
	 */
	private void effectTempCanUse(long modelId, long yearId, long periodId) {
		// Equity templates of the model keyed by number; duplicate numbers keep the first id.
		QFilter[] filters = {new QFilter("model", "=", modelId)};
		DynamicObjectCollection limTempDys = QueryServiceHelper.query("bcm_invelimtemplatebase", "id,number", filters);
		limTempNumber2Dy = limTempDys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id"), (v1, v2) -> v1));

		//体系的底稿模板 number-group
		DynamicObjectCollection sheetTemp = InvSheetTemplateService.querySheetTemp(modelId, yearId, periodId);
		// Sheet templates valid for the model, year and period, keyed by number to their group;
		// duplicate numbers keep the first group.
		tempNumberToGroup = sheetTemp.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("group"), (v1, v2) -> v1));
		List<Long> sheetTempIds = sheetTemp.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

		// Entries of those templates fill the table keyed by (template number, entry number); a
		// later entry with the same pair replaces the earlier id.
		QFBuilder qfSheetEntryBuilder = new QFBuilder("sheettemplate", "in", sheetTempIds);
		String selectFields = "id,number,sheettemplate.number";
		DynamicObjectCollection sheetEntries = QueryServiceHelper.query("bcm_invsheetttplentrys", selectFields, qfSheetEntryBuilder.toArray());
		for (DynamicObject dy : sheetEntries) {
			long sheetEntryId = dy.getLong("id");
			String sheetEntryNumber = dy.getString("number");
			String tempNumber = dy.getString("sheettemplate.number");
			sheetEntryTable.put(tempNumber, sheetEntryNumber, sheetEntryId);
		}
	}

	private Object getF7Id(JSONObject data, DynamicObject f7Dy, String member, String number) {
		// The row's value must equal the value selected on the parent page. Any other value gives
		// null, which fails the baseDataNotNull check later, as does a missing member object or
		// missing field in the row.
		JSONObject f7 = data.getJSONObject(member);
		if (f7 != null && f7.get(number) != null && f7.get(number).equals(f7Dy.getString(number))) {
			return f7Dy.get("id");
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the row's merge node number is not among the permitted nodes.
	 */
	private Long getBaseId(JSONObject data, Map<String, Long> mergeNumber2BaseId, String member) {
		return mergeNumber2BaseId.getOrDefault(data.getJSONObject(member).getString("number"), null);
	}

	/**
	 * json层面的校验
	 */
	private BillResult validationData(ImportOperateType importType, JSONObject data, String key, DynamicObject dynamicObject
			, InvValidateHelper<JSONObject> validate) {
		// Starts from the messages of the JSON check chain and appends rule messages; the result
		// fails when any message exists.
		BillResult rs = new BillResult();
		rs.setSucess(true);
		rs.setData(data);
		List<String> validateRs = validate.doValidate(data);

		// A NEW import rejects a row whose key matches a live relation, but lets it match a
		// soft-deleted one, which save then revives.
		if (dynamicObject != null && ImportOperateType.NEW == importType && InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode().equals(dynamicObject.getString("isdelete"))) {
			String msg = ResManager.loadKDString("已存在合并节点+投资单位+被投单位+股比类型【%1$s】的静态股比关系。",
					"InvRelationSearchImportNewPlugin_2",
					"fi-bcm-formplugin", new Object[0]);

			validateRs.add(String.format(msg, key));
		}

		// An OVERRIDE import accepts only rows matching a live relation.
		if (ImportOperateType.OVERRIDE == importType && (dynamicObject == null || InvStaticStockRatioConstant.DeleteStatus.DELETE.getCode().equals(dynamicObject.getString("isdelete")))) {
			String msg = ResManager.loadKDString("不存在合并节点+投资单位+被投单位+股比类型【%1$s】的静态股比关系。",
					"InvRelationSearchImportNewPlugin_3",
					"fi-bcm-formplugin", new Object[0]);

			validateRs.add(String.format(msg, key));
		}
		if (!relationTypeNumber2Name.containsKey(data.getString("invrelatype"))) {
			String msg = ResManager.loadKDString("不存在股比类型【%1$s】。",
					"InvRelationSearchImportNewPlugin_4",
					"fi-bcm-formplugin", new Object[0]);

			validateRs.add(String.format(msg, data.getString("invrelatype")));
		}
		String orgUnit;
		// The period status check runs only for a non-empty merge node number, with the model,
		// scenario, year and period from the parent page.
		if (StringUtils.isNotEmpty(orgUnit = data.getJSONObject("orgunit").getString("number"))
				&& !PeriodSettingHelper.checkPeriodStatus(model.getLong("id"), orgUnit, scenario.getLong("id"),
				year.getLong("id"), period.getLong("id"), "datastatus")) {
			String msg = ResManager.loadKDString("合并节点【%1$s】在当前期间未开启。",
					"InvRelationSearchImportNewPlugin_18",
					"fi-bcm-formplugin", new Object[0]);
			validateRs.add(String.format(msg, orgUnit));
		}
		if (!validateRs.isEmpty()) {
			rs.setMessage(String.join(" ", validateRs));
			rs.setSucess(false);
		}
		return rs;
	}

	/**
	 * 使用在json层面做一部分校验
	 */
	private InvValidateHelper<JSONObject> jsonObjectValidateHelper() {
		// Row checks run on JSON field paths such as shareholder.number. Each add registers one
		// check, and doValidate returns the messages of those that fail. uniqueComboByKey is given
		// the type and three numbers, the same parts as the row key.
		InvShareholdingValidator<JSONObject> validator = new InvShareholdingValidator<>(model.getLong("id"));
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchImportNewPlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]);
		String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchImportNewPlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]);
		return new InvValidateHelper<>(validator)
				.add(() -> validator.ratioBetween0To100("confirmscale",
						ResManager.loadKDString("确认持股比例", "InvRelationSearchImportNewPlugin_7", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.ratioBetween0To100("minconfirmscale",
						ResManager.loadKDString("少数股东持股比例", "InvRelationSearchImportNewPlugin_8", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.ratioBetween0To100("equvscale",
						ResManager.loadKDString("等效持股比例", "InvRelationSearchImportNewPlugin_9", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.independentOrg("shareholder.number", shareholderPropName))
				.add(() -> validator.independentOrg("investeecompany.number", investedCompanyPropName))
				.add(() -> validator.notEquals("shareholder.number", "investeecompany.number"))
				.add(() -> validator.uniqueComboByKey("invrelatype",
						"orgunit.number", "shareholder.number", "investeecompany.number"))
				.add(() -> validator.staticStockRadioRelation("invrelatype", "equvscale",
						"confirmscale", "minconfirmscale"));
	}

	/**
	 * 使用校验动态对象
	 * 校验时使用的
	 * 1体系 2情景 3年 4期间 5合并节点 6投资单位 7被投资单位 8关系类型 9 是否有权限
	 */
	private InvValidateHelper<DynamicObject> dynObjectValidateHelper() {
		// Checks on the built object. The baseDataNotNull checks catch the nulls set by getF7Id
		// and getBaseId. The permission checks use the model's Entity dimension id: read-write on
		// the merge node, and a check on the investee.
		long modelId = model.getLong("id");
		InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);
		String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchImportNewPlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]);
		String orgUnit = ResManager.loadKDString("合并节点", "InvRelationSearchImportNewPlugin_10", FI_BCM_FORM_PLUGIN, new Object[0]);
		PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");
		return new InvValidateHelper<>(validator)
				.add(() -> validator.baseDataNotNull("model",
						ResManager.loadKDString("体系", "InvRelationSearchImportNewPlugin_11", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.baseDataNotNull("scenario",
						ResManager.loadKDString("情景", "InvRelationSearchImportNewPlugin_12", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.baseDataNotNull("year",
						ResManager.loadKDString("财年", "InvRelationSearchImportNewPlugin_13", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.baseDataNotNull("period",
						ResManager.loadKDString("期间", "InvRelationSearchImportNewPlugin_14", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.baseDataNotNull("orgunit", orgUnit))
				.add(() -> validator.baseDataNotNull("shareholder",
						ResManager.loadKDString("投资单位", "InvRelationSearchImportNewPlugin_6", FI_BCM_FORM_PLUGIN, new Object[0])))
				.add(() -> validator.staticStockInvestedCompanyNotNull("invrelatype", "investeecompany"))
				.add(() -> validator.entHaveReadwritePerm("orgunit",
						permissionService, dimensionId, orgUnit))
				.add(() -> validator.entHavePerm("investeecompany",
						permissionService, dimensionId, investedCompanyPropName));
	}


	/**
	 * Requires the row to contain an object under key; the number inside may be absent and then
	 * yields null.
	 */
	private String getNumberFromJson(JSONObject data, String key) {
		return data.getJSONObject(key).getString("number");
	}

	private Long getMemberId(String modelNum, JSONObject data, String dimNum, String key) {
		String number = getNumberFromJson(data, key);
		// Looks the member up by model number, dimension number and member number through
		// MemberReader.
		IDNumberTreeNode mc = MemberReader.findMemberByNumber(modelNum, dimNum, number);

		return mc.getId();
	}

	private String generateKey(DynamicObject dynamicObject) {
		// Builds the key from the relation's number fields loaded in prepareData, so a stored
		// relation and an import row with equal numbers meet in collect.
		return generateKey(dynamicObject.getString("orgunit.number"),
				dynamicObject.getString("shareholder.number"),
				dynamicObject.getString("investeecompany.number"), dynamicObject.getString("invrelatype"));
	}

	private String generateKey(JSONObject jsonObject) {
		return generateKey(getNumberFromJson(jsonObject, "orgunit"), getNumberFromJson(jsonObject, "shareholder"),
				getNumberFromJson(jsonObject, "investeecompany"), jsonObject.getString("invrelatype"));
	}

	/**
	 * Same parts as generateKey, with the type name in place of its code when known; used only in
	 * messages.
	 */
	private String generateKeyName(JSONObject dynamicObject, Map<String, String> relationTypeNumber2Name) {
		String invRelaType = dynamicObject.getString("invrelatype");
		return generateKey(getNumberFromJson(dynamicObject, "orgunit"), getNumberFromJson(dynamicObject, "shareholder"),
				getNumberFromJson(dynamicObject, "investeecompany"), relationTypeNumber2Name.getOrDefault(invRelaType, invRelaType));
	}

	private String generateKey(String merge, String shareholder, String investedCompany, String changeType) {
		// Joined with &, e.g. M1, S1, I1, T1 gives M1&S1&I1&T1; a null part becomes the text null.
		return String.join("&", merge, shareholder, investedCompany, changeType);
	}


	/**
	 * Reads the import context's private view field by reflection to reach the page the import was
	 * opened from. Any exception is logged and leaves fields not yet assigned as they were, which
	 * beforeSave then treats as missing.
	 */
	private void intModelAndPermMap() {
		try {
			Class<? extends ImportContext> aClass = ctx.getClass();
			Field view = aClass.getDeclaredField("view");
			ReflectionUtils.makeAccessible(view);
			IFormView formView = (IFormView) view.get(ctx);
			IFormView parentView = formView.getParentView();
			model = (DynamicObject) parentView.getModel().getValue("model");
			cslScheme = (DynamicObject) parentView.getModel().getValue("cslscheme");
			scenario = (DynamicObject) parentView.getModel().getValue("scenario");
			year = (DynamicObject) parentView.getModel().getValue("year");
			period = (DynamicObject) parentView.getModel().getValue("period");
			mergeNumber2BaseId = selectOrgRanges(parentView);
			// The selected node id comes from the parent page cache key nodeSelected as a string
			// and is converted with LongUtil.toLong.
			String selectedNodeId = parentView.getPageCache().get("nodeSelected");
			this.selectedNodeId = LongUtil.toLong(selectedNodeId);
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * 从父页面缓存中取出有权限的合并节点,
	 * 查询出 编码 -> 基础id(copyfrom,无则取自身id)
	 */
	private Map<String, Long> selectOrgRanges(IFormView view) {
		// Permitted node ids come from the parent page cache key delOrgMenberPerm, deserialized as
		// a string list. Each node maps number to copyfrom, or to its own id when copyfrom is 0;
		// e.g. node N with copyfrom 42 maps N to 42. A later node with the same number replaces
		// the earlier one.
		Map<String, Long> mergeNumber2BaseId = new HashMap<>(16);
		String temp = view.getPageCache().get("delOrgMenberPerm");
		@SuppressWarnings("unchecked")
		List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
		Set<Long> selectOrgRanges = ConvertUtil.convertObjsToLongArray(delOrgMemberPerm);
		DynamicObjectCollection selectOrgRangeDys = QueryServiceHelper.query("bcm_entitymembertree",
				"id,number,copyfrom", new QFilter[]{new QFilter("id", "in", selectOrgRanges)});
		for (DynamicObject selectOrgRangeDy : selectOrgRangeDys) {
			long baseId = selectOrgRangeDy.getLong("copyfrom");
			if (baseId == 0L) {
				baseId = selectOrgRangeDy.getLong("id");
			}
			String number = selectOrgRangeDy.getString("number");
			mergeNumber2BaseId.put(number, baseId);
		}
		return mergeNumber2BaseId;
	}

	/**
	 * 最后的成功失败记录
	 */
	private void logSuccess(List<ImportBillData> importBillDataList, ImportLogger logger, Set<DynamicObject> needUpdateData, Set<DynamicObject> needNewSaveData) {
		// The message names the model, scenario, year and period from the parent page and the
		// selected node's long number.
		String f7Msg = String.format(ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ",
						"InvRelationSearchImportNewPlugin_24",
						"fi-bcm-formplugin", new Object[0]), model.getString("shownumber"),
				scenario.getString("number"), year.getString("number"), period.getString("number"),
				MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId))
						.getLongNumber());
		// The total adds the batch size to the logger's total; successes are the inserted plus
		// updated relations.
		writeOperationLog(f7Msg, importBillDataList.size() + logger.getTotal(), needNewSaveData.size() + needUpdateData.size());
	}

	/**
	 * Failures are total minus success. The log carries the model id, or null when no model was
	 * read, as on the beforeSave failure path.
	 */
	public void writeOperationLog(String f7Msg, int total, int success) {
		String opName = ResManager.loadKDString("导入", "InvRelationSearchImportNewPlugin_16",
				FI_BCM_FORM_PLUGIN, new Object[0]);
		String desc = String.format(ResManager.loadKDString("导入静态股比 成功%1$s 失败%2$s",
				"InvRelationSearchImportNewPlugin_17", FI_BCM_FORM_PLUGIN, new Object[0]), success, (total - success));

		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, f7Msg + desc,
				model == null ? null : (Long) model.getPkValue(), "bcm_invrelation_search");
		logService.addLog(logInfo);
	}

}
