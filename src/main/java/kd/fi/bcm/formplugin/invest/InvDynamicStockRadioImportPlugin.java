/*
 * Imports dynamic stock ratio records into the bcm_dynamicstockratio entity, working against the
 * model, scenario, year, period and merge range chosen on the parent form. beforeSave reads that
 * context from the parent view through reflection and empties the batch when any part of it is
 * missing. save then loads the existing group-level records for the selected merge bases, keyed by
 * merge, shareholder, investee and change type numbers, and builds lookup tables for the two kinds
 * of template. Each row is validated as raw JSON, turned into a new or updating DynamicObject,
 * validated again, and queued for its relation log. After the loop, new and updated records are
 * persisted in bulk and the relation and operation logs are written. The context fields and lookup
 * tables are instance state, so beforeSave and effectTempCanUse must run before the row loop uses
 * them.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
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
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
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
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * Batch import plugin that validates each imported row twice, once as raw JSON and once as the
 * built record, before any record is saved.
 */
public class InvDynamicStockRadioImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(InvShareRelaImportNewPlugin.class);
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Running sequence number: save raises it to the highest seqnum among the loaded records, then
     * increments it for each added or re-enabled record. save never resets it.
     */
    private int seq;
    /**
     * Context members read from the parent view's model by intModelAndPermMap. They stay null when
     * that read fails.
     */
    private DynamicObject model;
    private DynamicObject scenario;
    private DynamicObject year;
    private DynamicObject period;
    /**
     * Entity tree number mapped to base member id, which is the copyfrom id when it is non-zero
     * and the member's own id otherwise.
     */
    private Map<String, Long> mergeNumber2BaseId;
    /**
     * Id parsed from the parent page cache entry "nodeSelected". A value of 0 counts as no
     * selection, and beforeSave rejects the batch.
     */
    private long selectedNodeId;
    /**
     * Elimination template number mapped to its id for the current model. Filled by
     * effectTempCanUse.
     */
    private Map<String, Long> limTempNumber2Dy;
    /**
     * Sheet template number mapped to its group id. Used for the group column of sheet entry rows.
     */
    private Map<String, Long> tempNumberToGroup;
    /**
     * Template number as row and entry number as column, giving the sheet entry id. The table is
     * final and never cleared, so entries from earlier effectTempCanUse calls remain in it.
     */
    private final Table<String, String, Long> sheetEntryTable = HashBasedTable.create();


    @Override
    protected boolean isForceBatch() {
        // Together with the 50000 batch size below, this makes the framework hand rows to save in
        // large batches.
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return 50000;
    }

    @Override
    public void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // Exceptions inside intModelAndPermMap are only logged, so the fields checked below may be
        // null or left partly filled.
        intModelAndPermMap();
        // When any context value is missing, the rows are cleared so that nothing is saved. The
        // operation log then records every row as failed, with a success count of 0.
        if (Objects.isNull(model) || Objects.isNull(year) || Objects.isNull(scenario) || Objects.isNull(period)
                || Objects.isNull(mergeNumber2BaseId) || mergeNumber2BaseId.isEmpty() || selectedNodeId == 0) {
            int total = billDatas.size();
            billDatas.clear();
            writeOperationLog(ResManager.loadKDString("f7维度信息不足 ", "InvDynamicStockRadioImportPlugin_2", FI_BCM_FORM_PLUGIN), total,
                    0);
        }
        // The parent is still called, even with an emptied list.
        super.beforeSave(billDatas, logger);
    }

    /**
     * Builds and persists records for one batch. A failed row marks the overall result
     * unsuccessful but does not stop the other rows, and each row result carries its index in the
     * batch.
     */
    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        // These dereferences rely on the beforeSave guard. With the context unset, they throw.
        long modelId = model.getLong("id");
        long yearId = year.getLong("id");
        long scenarioId = scenario.getLong("id");
        long periodId = period.getLong("id");
        Collection<Long> baseIds = mergeNumber2BaseId.values();
        InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId,
                MemberReader.findEntityMemberById(modelId, baseIds.iterator().next()).getBaseTreeNode().getId());

        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        // Loads the existing group change type records for the selected merge bases, fetching only
        // the fields named here plus the four numbers that generateKey reads.
        DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId,
                yearId, periodId, Collections.emptyList(), baseIds,
                InvDynamicStockRatioConstant.getSelectFields("shareholder.number", "investeecompany.number",
                        "invchangetype.number", "invchangetype.name"));

        // peek raises seq to the largest existing seqnum while records are mapped by key, for
        // example "M1&S1&I1&C1". When two records share a key, the first one is kept.
        Map<String, DynamicObject> collect = dynamicObjects.stream()
                .peek(dy -> seq = Math.max(seq, dy.getInt("seqnum")))
                .collect(Collectors.toMap(this::generateKey, e -> e, (v1, v2) -> v1));

        // Must run before importTemplate and importNewTemplate, because it fills the template
        // lookups they read.
        effectTempCanUse(modelId, yearId, periodId);

        DynamicObjectCollection changeTypes = InvChangeTypeServiceHelper.findChangeType(modelId);
        // Change types keyed by number. Duplicate numbers keep the first entry.
        Map<String, DynamicObject> changeTypeNumber2Id = changeTypes.stream()
                .collect(Collectors.toMap(e -> e.getString("number"), e -> e, (v1, v2) -> v1));

        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<DynamicObject> needUpdateData = new HashSet<>(16);
        Set<DynamicObject> needNewSaveData = new HashSet<>(16);
        // Supplies the ids for records that do not exist yet.
        GlobalIdDistributer idDistributor = new GlobalIdDistributer();
        Date now = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        // The import type decides the existence rules applied in validationData.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        List<Map<String, Object>> rowRs = new ArrayList<>(16);

        // Both validator chains are built once and reused for every row of the batch.
        InvValidateHelper<JSONObject> jsonValidateHelper = jsonObjectValidateHelper();
        InvValidateHelper<DynamicObject> dynamicValidateHelper = dynObjectValidateHelper();
        for (int i = 0; i < importBillDataList.size(); i++) {
            ImportBillData importBillData = importBillDataList.get(i);
            JSONObject data = importBillData.getData();
            // Requires the merge, shareholder, investeecompany and invchangetype objects in the
            // row. getNumberFromJson dereferences each of them.
            String key = generateKey(data);

            DynamicObject dynamicObject = collect.get(key);
            BillResult rs = validationData(importType, data, key, dynamicObject, jsonValidateHelper);
            rs.setIndex(i);
            JSONObject obj = data.getJSONObject("merge");
            // The period status is checked only when the row carries a merge object, using that
            // merge number for the organisation.
            if (obj != null && !PeriodSettingHelper.checkPeriodStatus(modelId, obj.getString("number"), scenarioId, yearId, periodId,
                    "datastatus")) {
                rs.setSucess(Boolean.FALSE);
                rs.setMessage(String.format(ResManager.loadKDString("组织%s数据期间已关闭或未开启，无法进行操作。",
                        "InvDynamicStockRadioImportPlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]),obj.getString("number")));
            }
            // 如果没有通过校验，添加错误日志
            if (!rs.isSucess()) {
                result.setSuccess(false);
                rowRs.add(rs.toMap());
                continue;
            }
            // 渲染变更类型
            DynamicObject changeTypeDy = changeTypeNumber2Id.get(getNumberFromJson(data, "invchangetype"));
            DynamicObject newDynObject = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");

            Consumer<DynamicObject> renderDataCompute;
            Runnable runLog;
            // 如果动态股比信息已经存在，则是更新，否则是新增
            if (Objects.nonNull(dynamicObject)) {
                // The existing values are copied, then the id is set back so that the update
                // targets the stored record.
                DynamicObjectUtils.copy(dynamicObject, newDynObject);
                newDynObject.set("id", dynamicObject.getLong("id"));

                renderDataCompute = needUpdateData::add;
                // A disabled record with the same key is revived. It gets a new seqnum and is
                // logged as an addition, but it is still saved through the update set.
                if (InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode().equals(dynamicObject.getString("status"))) {
                    newDynObject.set("seqnum", ++seq);
                    runLog = () -> invRelationLogService.logDynamicAddNew(newDynObject, changeTypeDy);
                } else {
                    // The lambdas capture newDynObject and dynamicObject, so the log reflects the
                    // final field values set below.
                    runLog = () -> invRelationLogService.logDynamicModify(newDynObject, dynamicObject, changeTypeDy);
                }
            } else {
                // A brand new record gets a fresh id and the next sequence number.
                newDynObject.set("id", idDistributor.getLongId());
                newDynObject.set("seqnum", ++seq);
                renderDataCompute = needNewSaveData::add;
                runLog = () -> invRelationLogService.logDynamicAddNew(newDynObject, changeTypeDy);
            }

            // 渲染维度成员
            newDynObject.set("model", getF7Id(data, model, "model", "shownumber"));
            newDynObject.set("scenario", getF7Id(data, scenario, "scenario", "number"));
            newDynObject.set("year", getF7Id(data, year, "year", "number"));
            newDynObject.set("period", getF7Id(data, period, "period", "number"));
            // A merge number outside the selected range maps to null.
            newDynObject.set("merge", getBaseId(data, mergeNumber2BaseId, "merge"));
            // Shareholders are resolved in the intercompany dimension and investees in the entity
            // dimension, both by number within the model.
            newDynObject.set("shareholder", getMemberId(modelNum, data, DimTypesEnum.INTERCOMPANY.getNumber(), "shareholder"));
            newDynObject.set("investeecompany", getMemberId(modelNum, data, DimTypesEnum.ENTITY.getNumber(), "investeecompany"));
            Long changTypeId = changeTypeDy == null ? 0L : changeTypeDy.getLong("id");
            newDynObject.set("invchangetype", changTypeId);

            // 渲染股比数据
            newDynObject.set("openscale", data.getBigDecimal("openscale"));
            newDynObject.set("sharescale", data.getBigDecimal("sharescale"));
            newDynObject.set("changescale", data.getBigDecimal("changescale"));
            newDynObject.set("confirmopenscale", data.getBigDecimal("confirmopenscale"));
            newDynObject.set("confirmsharescale", data.getBigDecimal("confirmsharescale"));
            newDynObject.set("confirmchangescale", data.getBigDecimal("confirmchangescale"));
            newDynObject.set("level", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());

            // Every saved record is enabled, which is also what re-enables a revived disabled one.
            newDynObject.set("status", InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode());
            newDynObject.set("modifierid", userId);
            newDynObject.set("modifytime", now);
            newDynObject.set("sharecase", 0L);

            // 清空原模板配置，按导入数据重新生成
            DynamicObjectCollection limTemplate = newDynObject.getDynamicObjectCollection("invelimtemplate");
            limTemplate.clear();
            DynamicObjectCollection effectTemps = newDynObject.getDynamicObjectCollection("effecttemp");
            // Each call returns its unknown numbers and its out-of-range exception codes, which
            // become row errors below.
            Pair<Set<String>, Set<String>> warringNumbers = importTemplate(data, effectTemps);
            Pair<Set<String>, Set<String>> warringNewNumbers = importNewTemplate(data, effectTemps);
            // 股比数据的校验
            List<String> dyCheckRs = dynamicValidateHelper.doValidate(newDynObject);

            // Template problems are added to the object validation messages, so a bad template
            // number fails the whole row.
            addTemplateCheckMsg(warringNumbers, dyCheckRs);
            addNewTemplateCheckMsg(warringNewNumbers, dyCheckRs);

            // A row failing here is neither queued for saving nor logged.
            if (!dyCheckRs.isEmpty()) {
                rs.setMessage(String.join(" ", dyCheckRs));
                rs.setSucess(false);
                result.setSuccess(false);
                rowRs.add(rs.toMap());
            } else {
                rs.setId(newDynObject.getLong("id"));
                rowRs.add(rs.toMap());
                // 渲染需要计算的数据
                renderDataCompute.accept(newDynObject);
                runLog.run();
            }
        }
        // 更新（新增）数据
        InvDynamicStockRatioHelper.newAddSave(needNewSaveData);
        InvDynamicStockRatioHelper.updateDynStockRadioInfo(needUpdateData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.IMPORT_DYNAMIC);
        result.setData(rowRs);
        logSuccess(importBillDataList, logger, needUpdateData, needNewSaveData);
        return result;
    }

    /**
     * Fills the lookups used by the template import: elimination templates of the model by number,
     * sheet templates valid for the model, year and period by number to group, and those
     * templates' entries into sheetEntryTable.
     */
    private void effectTempCanUse(long modelId, long yearId, long periodId) {
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId)};
        DynamicObjectCollection limTempDys = QueryServiceHelper.query("bcm_invelimtemplatebase",
                "id,number", filters);
        limTempNumber2Dy = limTempDys.stream().collect(Collectors.toMap(dy1 -> dy1.getString("number"),
                dy1 -> dy1.getLong("id"), (v1, v2) -> v1));

        DynamicObjectCollection sheetTemp = InvSheetTemplateService.querySheetTemp(modelId, yearId, periodId);
        tempNumberToGroup = sheetTemp.stream().collect(Collectors.toMap(dy1 -> dy1.getString("number"),
                dy1 -> dy1.getLong("group"), (v1, v2) -> v1));
        List<Long> sheetTempIds = sheetTemp.stream().map(dy1 -> dy1.getLong("id")).collect(Collectors.toList());
        // Only entries that belong to the sheet templates found above are loaded.
        QFBuilder qfSheetEntryBuilder = new QFBuilder("sheettemplate", "in", sheetTempIds);
        String selectFields = "id,number,sheettemplate.number";
        DynamicObjectCollection sheetEntries = QueryServiceHelper.query("bcm_invsheetttplentrys",
                selectFields, qfSheetEntryBuilder.toArray());

        for(DynamicObject dy: sheetEntries) {
            long sheetEntryId = dy.getLong("id");
            String sheetEntryNumber = dy.getString("number");
            String tempNumber = dy.getString("sheettemplate.number");
            // Keyed so that importNewTemplate can resolve a "template|entry" pair with a single
            // get.
            sheetEntryTable.put(tempNumber, sheetEntryNumber, sheetEntryId);
        }
    }

    /**
     * Turns the two problem sets from importNewTemplate into messages. Unknown entries are
     * reported as whole items and bad codes as the code alone, with each list joined by "、".
     */
    private void addNewTemplateCheckMsg(Pair<Set<String>, Set<String>> warringNewNumbers, List<String> dyCheckRs) {
        Set<String> noThisTempNumbers = warringNewNumbers.p1;
        if (!noThisTempNumbers.isEmpty()) {
            String msg = ResManager.loadKDString("当前体系不存在模板编码|分录编码为%1$s的底稿模板分录配置。",
                    "InvDynamicStockRadioImportPlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", noThisTempNumbers)));
        }

        Set<String> isExceptOutOfEnum = warringNewNumbers.p2;
        if (!isExceptOutOfEnum.isEmpty()) {
            String msg = ResManager.loadKDString("%1$s超出是否适用取值范围{0：适用，1：例外}",
                    "InvDynamicStockRadioImportPlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", isExceptOutOfEnum)));
        }
    }

    /**
     * Parses a comma-separated list of "template|entry@code" items into sheet entry rows. For
     * example, "T1|E1@X,T2@Y": T2 has no "|", so "T2@Y" is reported as unknown. If T1/E1 exists, X
     * is then checked with ExceptEnum.getExceptByCode and is reported when not recognised. Unlike
     * importTemplate, the code is required here.
     */
    private Pair<Set<String>, Set<String>> importNewTemplate(JSONObject data, DynamicObjectCollection effectTemps) {
        Set<String> noThisTempNumbers = new HashSet<>(16);
        Set<String> isExceptOutOfEnum = new HashSet<>(16);
        String[] numbers = Optional.ofNullable(data.getString("effectnewtempnumbers"))
                .map(templates -> templates.split(","))
                .orElseGet(() -> new String[] {});
        for (String number : numbers) {
            String[] numberAndIsExceptConfig = number.split("@");
            String[] tempNumbers;
            String tempNumber, sheetEntryNumber;
            Long id;
            // The assignments inside the condition run left to right and happen only while the
            // earlier parts pass. Because split("@") drops trailing empty strings, "T1|E1@" has
            // length 1 and is reported as unknown.
            if (numberAndIsExceptConfig.length < 2 || (tempNumbers = numberAndIsExceptConfig[0].split("\\|")).length < 2 ||
                    (id = sheetEntryTable.get((tempNumber = tempNumbers[0]), (sheetEntryNumber = tempNumbers[1]))) == null) {
                noThisTempNumbers.add(number);
                continue;
            }
            String isExcept = numberAndIsExceptConfig[1];
            if (InvDynamicStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
                isExceptOutOfEnum.add(isExcept);
                continue;
            }
            DynamicObject configRow = effectTemps.addNew();
            // The group falls back to 0 when the template number has no group entry.
            Long group = tempNumberToGroup.getOrDefault(tempNumber, 0L);
            configRow.set("temtype", "bcm_invsheetttplentrys");
            configRow.set("temp", id);
            configRow.set("isexcept", isExcept);
            configRow.set("group", group);
            // The number column holds the entry number, not the template number.
            configRow.set("number", sheetEntryNumber);
        }
        return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
    }

    /**
     * Same message building as addNewTemplateCheckMsg, but for unknown elimination template
     * numbers.
     */
    private void addTemplateCheckMsg(Pair<Set<String>, Set<String>> setSetPair, List<String> dyCheckRs) {
        Set<String> noThisTempNumbers = setSetPair.p1;
        if (!noThisTempNumbers.isEmpty()) {
            String msg = ResManager.loadKDString("当前体系不存在编码为%1$s的权益模板。",
                    "InvDynamicStockRadioImportPlugin_8", FI_BCM_FORM_PLUGIN, new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", noThisTempNumbers)));
        }

        Set<String> isExceptOutOfEnum = setSetPair.p2;
        if (!isExceptOutOfEnum.isEmpty()) {
            String msg = ResManager.loadKDString("%1$s超出是否适用取值范围{0：适用，1：例外}",
                    "InvDynamicStockRadioImportPlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]);
            dyCheckRs.add(String.format(msg, String.join("、", isExceptOutOfEnum)));
        }
    }

    /**
     * Parses a comma-separated list of "number" or "number@code" items. A plain number takes the
     * APPLICABLE code. For example, "A01,A02@X" adds an applicable row for A01 if it exists, and
     * checks A02 before its code X.
     */
    private Pair<Set<String>, Set<String>> importTemplate(JSONObject data, DynamicObjectCollection limTemplate) {
        Set<String> noThisTempNumbers = new HashSet<>(16);
        Set<String> isExceptOutOfEnum = new HashSet<>(16);
        String[] numbers = Optional.ofNullable(data.getString("invelimtemplatenumbers"))
                .map(templates -> templates.split(","))
                .orElseGet(() -> new String[] {});
        for (String number : numbers) {
            String isExcept = InvDynamicStockRatioConstant.ExceptEnum.APPLICABLE.getCode();
            if (number.contains("@")) {
                String[] split = number.split("@", -1);
                // Only the first two "@" parts are used. "A01@" keeps an empty second part, which
                // is then reported as outside the allowed values.
                number = split[0];
                isExcept = split[1];
            }
            // The number is checked before the code, so an unknown number is reported even when
            // its code is also invalid.
            Long id = limTempNumber2Dy.get(number);
            if (id == null) {
                noThisTempNumbers.add(number);
                continue;
            }
            if (InvDynamicStockRatioConstant.ExceptEnum.getExceptByCode(isExcept) == null) {
                isExceptOutOfEnum.add(isExcept);
                continue;
            }
            DynamicObject configRow = limTemplate.addNew();
            configRow.set("temtype", "bcm_invelimtemplatebase");
            configRow.set("temp", id);
            configRow.set("isexcept", isExcept);
        }
        return Pair.onePair(noThisTempNumbers, isExceptOutOfEnum);
    }

    private Object getF7Id(JSONObject data, DynamicObject f7Dy, String member, String number) {
        // A row without the member object or the named field gets no id here.
        JSONObject f7 = data.getJSONObject(member);
        // equals compares the JSON value with a String, so a non-string value never matches. The
        // id comes from the context object, not from the row.
        if (f7 != null && f7.get(number) != null && f7.get(number).equals(f7Dy.getString(number))) {
            return f7Dy.get("id");
        }
        return null;
    }

    private Object getBaseId(JSONObject data, Map<String, Long> mergeNumber2BaseId, String member) {
        // Requires the member object in the row. A number missing from the map gives null.
        return mergeNumber2BaseId.getOrDefault(data.getJSONObject(member).getString("number"), null);
    }

    /**
     * Adds the import-type rules to the JSON validation. NEW rejects a key that already has an
     * enabled record, though a disabled one may be revived. OVERRIDE rejects a key with no record
     * or only a disabled one. Any other type gets the base checks only. Messages are joined with
     * spaces.
     */
    private BillResult validationData(ImportOperateType importType, JSONObject data, String key,
            DynamicObject dynamicObject, InvValidateHelper<JSONObject> validate) {
        BillResult rs = new BillResult();
        rs.setSucess(true);
        rs.setData(data);
        List<String> validateRs = validate.doValidate(data);

        if (dynamicObject != null && ImportOperateType.NEW == importType
                && InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode().equals(dynamicObject.getString("status"))) {
            String msg = ResManager.loadKDString("已存在合并节点+投资单位+被投单位+变更类型【%1$s】的动态股比关系。",
                    "InvDynamicStockRadioImportPlugin_0", FI_BCM_FORM_PLUGIN, new Object[0]);
            validateRs.add(String.format(msg, key));

        }

        if (ImportOperateType.OVERRIDE == importType
                && (dynamicObject == null || InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode().equals(dynamicObject.getString("status")))) {
            String msg = ResManager.loadKDString("不存在合并节点+投资单位+被投单位+变更类型【%1$s】的动态股比关系。",
                    "InvDynamicStockRadioImportPlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]);
            validateRs.add(String.format(msg, key));
        }

        if (!validateRs.isEmpty()) {
            rs.setMessage(String.join(" ", validateRs));
            rs.setSucess(false);
        }
        return rs;
    }

    /**
     * Checks on the raw row: the three confirm ratios must be present, the confirmed opening and
     * closing ratios must lie between 0 and 100, both organisations go through independentOrg,
     * shareholder and investee must differ, and the change type number is checked together with
     * the merge, shareholder and investee numbers.
     */
    private InvValidateHelper<JSONObject> jsonObjectValidateHelper() {
        InvShareholdingValidator<JSONObject> validator = new InvShareholdingValidator<>(model.getLong("id"));

        String confirmOpen = ResManager.loadKDString("确认期初持股比例", "InvRelationSearchPlugin_104", FI_BCM_FORM_PLUGIN,
                new Object[0]);
        String confirmShare = ResManager.loadKDString("确认期末持股比例", "InvRelationSearchPlugin_105", FI_BCM_FORM_PLUGIN,
                new Object[0]);
        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102", FI_BCM_FORM_PLUGIN,
                new Object[0]);
        String shareholderPropName = ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101", FI_BCM_FORM_PLUGIN,
                new Object[0]);

        return new InvValidateHelper<>(validator)
                .add(() -> validator.notNull("confirmopenscale", confirmOpen))
                .add(() -> validator.notNull("confirmsharescale", confirmShare))
                .add(() -> validator.notNull("confirmchangescale",
                        ResManager.loadKDString("确认变动持股比例", "InvRelationSearchPlugin_106", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.ratioBetween0To100("confirmopenscale", confirmOpen))
                .add(() -> validator.ratioBetween0To100("confirmsharescale", confirmShare))
                .add(() -> validator.independentOrg("shareholder.number", shareholderPropName))
                .add(() -> validator.independentOrg("investeecompany.number", investedCompanyPropName))
                .add(() -> validator.notEquals("shareholder.number", "investeecompany.number"))
                .add(() -> validator.uniqueComboByKey("invchangetype.number",
                        new String[]{"merge.number", "shareholder.number", "investeecompany.number"}));
    }

    /**
     * Checks on the built record: each dimension reference must be present, the merge node needs
     * read-write permission, the investee needs permission, and the period must be among the
     * scenario's applicable periods.
     */
    private InvValidateHelper<DynamicObject> dynObjectValidateHelper() {
        long modelId = model.getLong("id");
        InvShareholdingValidator<DynamicObject> validator = new InvShareholdingValidator<>(modelId);

        String investedCompanyPropName = ResManager.loadKDString("被投资单位", "InvRelationSearchPlugin_102", FI_BCM_FORM_PLUGIN, new Object[0]);
        String merge = ResManager.loadKDString("合并节点", "InvSheetRankPlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]);
        PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
        // The permission checks look up the Entity dimension id once, outside the row loop.
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, "Entity");

        return new InvValidateHelper<>(validator)
                .add(() -> validator.baseDataNotNull("model", ResManager.loadKDString("体系", "DmMyReportListPlugin_11", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.baseDataNotNull("scenario",
                        ResManager.loadKDString("情景", "DmMyReportListPlugin_13", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.baseDataNotNull("year", ResManager.loadKDString("财年", "DmMyReportListPlugin_15", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.baseDataNotNull("period",
                        ResManager.loadKDString("期间", "DmMyReportListPlugin_16", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.baseDataNotNull("merge", merge))
                .add(() -> validator.baseDataNotNull("shareholder",
                        ResManager.loadKDString("投资单位", "InvRelationSearchPlugin_101", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.baseDataNotNull("investeecompany", investedCompanyPropName))
                .add(() -> validator.baseDataNotNull("invchangetype",
                        ResManager.loadKDString("变动类型", "InvRelationSearchPlugin_103", FI_BCM_FORM_PLUGIN, new Object[0])))
                .add(() -> validator.entHaveReadwritePerm("merge", permissionService, dimensionId, merge))
                .add(() -> validator.entHavePerm("investeecompany", permissionService, dimensionId, investedCompanyPropName))
                .add(() -> validator.sceneHavePeriod("model", "scenario", "period",
                        ResManager.loadKDString("期间%1$s不存在于“情景%2$s”的适用期间。",
                                "InvDynamicStockRadioImportPlugin_4", FI_BCM_FORM_PLUGIN, new Object[0])));
    }

    private String getNumberFromJson(JSONObject data, String key) {
        // Throws NullPointerException when the row lacks the named object.
        return data.getJSONObject(key).getString("number");
    }

    private Long getMemberId(String modelNum, JSONObject data, String dimNum, String key) {
        String number = getNumberFromJson(data, key);

        // The member is looked up by model number, dimension number and member number.
        IDNumberTreeNode mc = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        return mc.getId();
    }

    private String generateKey(DynamicObject dynamicObject) {
        // Builds the same key shape as the JSON overload, so stored records and imported rows can
        // be matched.
        return generateKey(dynamicObject.getString("merge.number"), dynamicObject.getString("shareholder.number"),
                dynamicObject.getString("investeecompany.number"), dynamicObject.getString("invchangetype.number"));
    }

    private String generateKey(JSONObject dynamicObject) {
        return generateKey(getNumberFromJson(dynamicObject, "merge"), getNumberFromJson(dynamicObject, "shareholder"),
                getNumberFromJson(dynamicObject, "investeecompany"), getNumberFromJson(dynamicObject, "invchangetype"));
    }

    private String generateKey(String merge, String shareholder, String investedCompany, String changeType) {
        // Joins with "&": "M1","S1","I1","C1" gives "M1&S1&I1&C1". A null part appears as "null".
        return String.join("&", merge, shareholder, investedCompany, changeType);
    }

    /**
     * Reads the private "view" field of the context's runtime class through reflection.
     * getDeclaredField only sees fields declared on that exact class. Values are taken from the
     * parent view, and an exception stops the assignments partway, leaving the later fields
     * unchanged.
     */
    private void intModelAndPermMap() {
        try {
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            model = (DynamicObject) parentView.getModel().getValue("model");
            scenario = (DynamicObject) parentView.getModel().getValue("scenario");
            year = (DynamicObject) parentView.getModel().getValue("year");
            period = (DynamicObject) parentView.getModel().getValue("period");
            mergeNumber2BaseId = selectOrgRanges(parentView);

            String selectedNodeId = parentView.getPageCache().get("nodeSelected");
            // Converted by LongUtil.toLong. This local name shadows the field, so the field is set
            // through this.
            this.selectedNodeId = LongUtil.toLong(selectedNodeId);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Deserializes the id list cached under "delOrgMenberPerm" and queries those entity tree
     * members to map each number to its base id. When two members share a number, the later one
     * wins.
     */
    private Map<String, Long> selectOrgRanges(IFormView view) {
        Map<String, Long> mergeNumber2BaseId = new HashMap<>(16);
        String temp = view.getPageCache().get("delOrgMenberPerm");
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> selectOrgRanges = ConvertUtil.convertObjsToLongArray(delOrgMemberPerm);
        DynamicObjectCollection selectOrgRangeDys = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,copyfrom",
                new QFilter[] {new QFilter("id", "in", selectOrgRanges)});

        for (DynamicObject selectOrgRangeDy : selectOrgRangeDys) {
            long baseId = selectOrgRangeDy.getLong("copyfrom");
            // A copyfrom of 0 means the member is itself the base member.
            if (baseId == 0) {
                baseId = selectOrgRangeDy.getLong("id");
            }
            String number = selectOrgRangeDy.getString("number");
            mergeNumber2BaseId.put(number, baseId);
        }
        return mergeNumber2BaseId;
    }

    /**
     * Reports rows in this batch plus the logger's total as the overall count. The success count
     * is the number of records queued for new saving or updating.
     */
    private void logSuccess(List<ImportBillData> importBillDataList, ImportLogger logger,
            Set<DynamicObject> needUpdateData, Set<DynamicObject> needNewSaveData) {
        String f7Msg = String.format(
                ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ", "InvRelationSearchPlugin_33", "fi-bcm-formplugin", new Object[0]),
                model.getString("shownumber"), scenario.getString("number"),
                year.getString("number"), period.getString("number"),
                MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId)).getLongNumber());
        writeOperationLog(f7Msg, importBillDataList.size() + logger.getTotal(), needNewSaveData.size() + needUpdateData.size());
    }

    /**
     * Writes one application log entry. The failure count is total minus success, so 10 rows with
     * 7 saved report 7 succeeded and 3 failed. model may be null when called from beforeSave, so
     * the pk is null then.
     */
    public void writeOperationLog(String f7Msg, int total, int success) {
        String opName = ResManager.loadKDString("导入", "MergeStructImportPlugin_0", FI_BCM_FORM_PLUGIN, new Object[0]);
        String desc = String.format(ResManager.loadKDString("导入动态股比成功%1$s，失败%2$s。",
                "InvDynamicStockRadioImportPlugin_3", FI_BCM_FORM_PLUGIN, new Object[0]), success, total - success);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo info = OperationLogUtil.buildLogInfo(opName, f7Msg + desc,
                model == null ? null : (Long) model.getPkValue(), "bcm_invrelation_search");
        logService.addLog(info);
    }

}
