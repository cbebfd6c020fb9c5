/*
 * Imports shareholding relations in batches: save checks each spreadsheet row against the current
 * model and against members loaded once by dataFromDB. It then keys the valid rows in a Guava
 * table, with the investee company id as row and shareholder id + investee id + formatted invest
 * date as column. Stored relations for the same investees and share case are loaded and matched
 * per investee by the same column key, so the import mode either rejects duplicates or copies
 * imported non-key fields onto the stored object. Remaining rows go through the latest-date,
 * single-controller and 100% total rules, change scales are recalculated, and
 * InvShareRelaHelper.doSave persists the merged set. intModelAndPermMap must run first, because
 * modelId, permMap and currentShareCaseDy all come from the parent page.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.api.helper.InvShareRelaHelper;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.common.constant.invest.sharerela.InvShareRelaConstant;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

import org.apache.commons.lang3.StringUtils;

public class InvShareRelaImportNewPlugin extends BatchImportPlugin {

    private static Log log = LogFactory.getLog(InvShareRelaImportNewPlugin.class);
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * 当前页面的体系id
     */
    private long modelId;
    /**
     * Share case read from the parent view's "sharecase" field; its id scopes the query for stored
     * relations and it is stamped on every new relation.
     */
    private DynamicObject currentShareCaseDy;
    /**
     * Import options given through setOption; BatchImportHelper.getImportOperateType reads them
     * together with ctx to choose the NEW, OVERRIDE or OVERRIDENEW mode.
     */
    private Map<String, Object> option;
    /**
     * 根据组织-> 权限 映射
     */
    private Map<String, Integer> permMap;

    public void setOption(Map<String, Object> option) {
        this.option = option;
    }

    @Override
    protected boolean isForceBatch() {
        // Batch mode is forced so that save works on lists of rows; the duplicate, latest-date,
        // control and 100% checks compare rows within the list it receives.
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        // Number of rows per batch handed to save.
        return 50000;
    }

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Only delegates to the base class; all validation happens in save.
        super.beforeSave(billdatas, logger);

    }

    /**
     * Returns success with empty data whenever rows fail, so failures reach the user only through
     * the ImportLogger entries; per-row BillResults are built only when every check passes and the
     * save completes.
     */
    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // If the framework has already logged failures, nothing is validated or saved;
        // failedBeforeSave marks the whole list as failed.
        if (logger.getFailed() != 0) {
            // 1. save 前已存在失败行，直接返回失败
            return failedBeforeSave(importBillDataList, logger);
        }

        // 1. 获得页面当前的正确属性值
        intModelAndPermMap();
        ApiResult result;
        try {
            //2. 基础校验 获得导入的有效数据
            Table<Long /* 被投组织id */, String /* 投资组织主键id+被投组织主键id+投资日期*/, EffectiveData> effectiveDataFromImport = getEffectiveData(importBillDataList, logger);
            // 2.1 基础校验未通过，不需要进行校验
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            //3.1 根据已有导入的行数据,分组获得db data 【row】
            Map<Long, List<DynamicObject>> relationFromDB = selectRelationFromDB(effectiveDataFromImport);
            //3.2 rows集合中,融合对应db中无数据的数据
            for (Long rowKey : effectiveDataFromImport.rowKeySet()) {
                // Investees with no stored relation get an empty list, because
                // buildFinalShareRelations iterates relationFromDB; without this, rows for
                // brand-new investees would never be visited or saved.
                relationFromDB.putIfAbsent(rowKey, Lists.newArrayList());
            }


            // Collects ids of stored relations that were loaded but not overwritten; they are
            // still passed to doSave, but buildResult leaves them out of the per-row results.
            Set<Long> neverChangeId = Sets.newHashSet();
            //4 数据已存在时,按导入方式决定覆盖或记录失败
            //4.1 被覆盖的导入数据集合
            Set<EffectiveData> overrideData = Sets.newHashSet();
            //4.2 用于映射db上的数据与excel上的关系
            Map<DynamicObject, Integer> dataIndexMap = Maps.newHashMap();
            //4.3 db中已有数据的id集合
            Set<Long> relationIds = Sets.newHashSet();

            // Mode chosen from the import options; it decides how rows that match stored relations
            // are handled.
            ImportOperateType importType = BatchImportHelper.getImportOperateType(option, ctx);
            // 5. 组装执行校验流程
            Set<DynamicObject> data = buildFinalShareRelations(effectiveDataFromImport, relationFromDB,
                    neverChangeId, () -> new ShareRelationsUnitedUtilEntity(importBillDataList, logger,
                            importType, overrideData, dataIndexMap, relationIds));
            // 6. 校验未通过, 直接返回失败
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            //7. 这里调用统一的接口
            // 8. 保存返回的dy
            DynamicObject[] entryEntity = InvShareRelaHelper.doSave(modelId, data);
            // 9. 保存结果处理
            result = buildResult(effectiveDataFromImport, neverChangeId, entryEntity);
        } catch (KDBizException e) {
            log.error(e);
            // The message is attached to the highest row index already logged; if nothing was
            // logged yet (as when dataFromDB rejects a zero model id), orElseThrow rethrows the
            // same exception. setFailed then marks every row of the batch as failed.
            int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseThrow(() -> e);
            logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());
            result = new ApiResult();
            result.setSuccess(true);
            //已在logger的日志中记录
            result.setData(Collections.emptyList());
        }
        return result;
    }


    /**
     * save之前的校验, 这里通过设置setFailed 破格校验
     */
    private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // Uses the highest logged row index, or the fixed index 5 when the cache is empty, and
        // adds the list size to the existing failure count; for example 10 rows with 2 earlier
        // failures give a count of 12.
        int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseGet(() -> 5);
        logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size() + logger.getFailed());
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(Collections.emptyList());
        return result;
    }


    /**
     * 查询db中已有的股权关系
     *
     * @param effectiveDataFromImport 需要导入的行数据
     */
    private Map<Long, List<DynamicObject>> selectRelationFromDB(Table<Long, String, EffectiveData> effectiveDataFromImport) {
        //被投资单位
        Set<Long> allInvestedCompany = effectiveDataFromImport.rowKeySet();

        // Isolation filter for the current model and share case, narrowed to the investees present
        // in this batch.
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(this.modelId, currentShareCaseDy.getLong("id"));
        qfBuilder.and("investeecompany", "in", allInvestedCompany);
        // Selects the unique-combination fields, the fields override may change, the id,
        // changescale and the creation audit fields, so the loaded objects can be checked,
        // recalculated and saved again.
        String selectProperties = new StringJoiner(",")
                .add(String.join(",", InvShareRelaConstant.uniqueCombo()))
                .add(String.join(",", InvShareRelaConstant.otherUpdateField()))
                .add("id")
                .add("changescale")
                .add("creatorid")
                .add("createtime")
                .toString();
        // Grouped by investee id, which is the same key buildRowKey gives to imported rows.
        return Arrays
                .stream(InvShareRelaService.loadInvShareRela(selectProperties, qfBuilder))
                .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("investeecompany").getLong("id")));

    }


    /**
     * 组织校验流程并获取最终数据
     *
     * @param effectiveDataFromImport 导入的有效行数据
     * @param relationFromDB          db中已有的受影响的行数据
     * @param neverChangeId           中间临时变量,忽略此数据
     * @param createShareRelationsUnitedUtilEntity 中间临时变量数据
     */
    private Set<DynamicObject> buildFinalShareRelations(Table<Long, String, EffectiveData> effectiveDataFromImport, Map<Long, List<DynamicObject>> relationFromDB,
                                                        Set<Long> neverChangeId, Supplier<ShareRelationsUnitedUtilEntity> createShareRelationsUnitedUtilEntity) {
        // Result set of every relation to save, stored and new, across all investees.
        Set<DynamicObject> data = Sets.newHashSet();

        // The supplier is called once; the same entity and its containers are reused for every
        // investee.
        ShareRelationsUnitedUtilEntity shareRelationsUnitedUtilEntity = createShareRelationsUnitedUtilEntity.get();

        // Every import investee is visited here because save added an empty list for investees
        // without stored relations.
        relationFromDB.forEach(
                (rowKey, relations) -> {
                    //此处导入表格基于db => row
                    Map<String, EffectiveData> row = effectiveDataFromImport.row(rowKey);
                    // row is Guava's live view of the table row, so newAdd's row.remove also
                    // removes the entry from effectiveDataFromImport.
                    shareRelationsUnitedUtilEntity.setRow(row);
                    // 4.1 重复数据校验(用户选择对应的导入模式NEW/覆盖OVERRIDE), 再对剩余数据做单位规则校验
                    // 4.2 清空容器数据, 防止数据累积
                    shareRelationsUnitedUtilEntity.getOverrideData().clear();
                    shareRelationsUnitedUtilEntity.getDataIndexMap().clear();
                    shareRelationsUnitedUtilEntity.getRelationIds().clear();

                    // 4.3 这个方法会直接覆盖原来的数据
                    relations.forEach(dy -> doNewAddCheckOrOverride(shareRelationsUnitedUtilEntity, dy));

                    // 4.4 覆盖检查或者新增，做掉之后,单位规则检查
                    doUnitCheckAfterOverrideCheckOrNewAdd(shareRelationsUnitedUtilEntity, relations);

                    // 5. 保存时永远不会被修改的id
                    neverChangeId.addAll(shareRelationsUnitedUtilEntity.getRelationIds());
                    // 6. 收集数据
                    data.addAll(relations);
                }
        );
        return data;
    }

    /**
     * 覆盖校验
     *
     * @param shareRelationsUnitedUtilEntity 相关数据备份
     * @param dy db中已有的股权关系
     */
    private void doNewAddCheckOrOverride(ShareRelationsUnitedUtilEntity shareRelationsUnitedUtilEntity, DynamicObject dy) {

        // Each stored id starts as unchanged; override removes it again when a matching import row
        // overwrites it.
        shareRelationsUnitedUtilEntity.getRelationIds().add(dy.getLong("id"));
        // Index -1 marks a relation with no spreadsheet row; logToLogger skips such entries.
        shareRelationsUnitedUtilEntity.getDataIndexMap().put(dy, -1);
        // The stored relation's key equals an import key when shareholder, investee and invest day
        // all agree.
        String colKey = buildColKey(dy);
        EffectiveData effectiveData = shareRelationsUnitedUtilEntity.getRow().get(colKey);
        // OVERRIDE and OVERRIDENEW both overwrite; override returns null when there is no match,
        // and removing null leaves the set unchanged.
        if (ImportOperateType.NEW != shareRelationsUnitedUtilEntity.getImportType()) {
            // 被覆盖的数据id从不变集合中移除
            shareRelationsUnitedUtilEntity.getRelationIds().remove(override(shareRelationsUnitedUtilEntity.getOverrideData(), shareRelationsUnitedUtilEntity.getDataIndexMap(), dy, effectiveData));
        } else {
            //已存在则记录失败行
            newAdd(shareRelationsUnitedUtilEntity.getImportBillDataList(), shareRelationsUnitedUtilEntity.getLogger(), shareRelationsUnitedUtilEntity.getRow(), colKey, effectiveData);
        }
    }

    /**
     * 单位校检
     *
     * @param shareRelationsUnitedUtilEntity 相关数据备份
     * @param relations 被投资单位的所有股权关系
     */
    private void doUnitCheckAfterOverrideCheckOrNewAdd(ShareRelationsUnitedUtilEntity shareRelationsUnitedUtilEntity, List<DynamicObject> relations) {
        // 1. 最大时间规则: 按投资单位分组取已有的最大投资日期
        Map<String, Optional<DynamicObject>> maxDateGroup = relations.stream().collect(Collectors.groupingBy(InvShareRelaService::getShareholderNumber,
                Collectors.maxBy(Comparator.comparing(dy -> dy.getDate("investdate")))));

        // 2. 未被覆盖的导入数据,与group中的最大投资日期对比
        iteratorCannotOverrideData(shareRelationsUnitedUtilEntity.getRow(), shareRelationsUnitedUtilEntity.getOverrideData(), effectiveData -> {
            // Rows not used for an override are new rows in NEW and OVERRIDENEW mode; in OVERRIDE
            // mode they have nothing to overwrite and fail.
            if (ImportOperateType.OVERRIDE != shareRelationsUnitedUtilEntity.getImportType()) {
                // 新增的数据的日期不能小于已经存在的；否则不导入并记录日志
                DynamicObject upLoadData = effectiveData.data;

                String shareholderNumber = InvShareRelaService.getShareholderNumber(upLoadData);

                // Null when this shareholder has no stored relation for the investee; a present
                // key always holds a non-empty Optional because each group has at least one
                // element.
                Optional<DynamicObject> dynamicObject = maxDateGroup.get(shareholderNumber);

                // before is strict: an import dated one day earlier than the stored maximum is
                // rejected, while an equal or later date is accepted.
                if (Objects.nonNull(dynamicObject) && upLoadData.getDate("investdate")
                        .before(dynamicObject.get().getDate("investdate"))) {
                    //不能新增
                    String msg = ResManager.loadKDString("投资日期不能小于该投资单位已有的最大投资日期。",
                            "InvShareRelaImportNewPlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]);
                    shareRelationsUnitedUtilEntity.getLogger().log(shareRelationsUnitedUtilEntity.getImportBillDataList().get(effectiveData.dataIndex).getStartIndex(), msg).fail();
                } else {
                    // Accepted rows join relations so the control and scale rules see them, and
                    // their spreadsheet index is recorded for error messages.
                    relations.add(upLoadData);
                    shareRelationsUnitedUtilEntity.getDataIndexMap().put(upLoadData, effectiveData.dataIndex);
                }
            } else {
                //不能覆盖
                String msg = ResManager.loadKDString("投资单位+被投资单位+投资日期组合不存在，不能覆盖。",
                        "InvShareRelaImportNewPlugin_2", FI_BCM_FORM_PLUGIN, new Object[0]);
                shareRelationsUnitedUtilEntity.getLogger().log(shareRelationsUnitedUtilEntity.getImportBillDataList().get(effectiveData.dataIndex).getStartIndex(), msg).fail();
            }
        });

        // 存在错误数据或没有要保存的数据，不进行校验
        if (nonNeedToCheckMoreOrNoDataToSave(shareRelationsUnitedUtilEntity.getLogger(), shareRelationsUnitedUtilEntity.getImportType(), shareRelationsUnitedUtilEntity.getOverrideData(), shareRelationsUnitedUtilEntity.getRow())) {
            return;
        }

        // 6. 控制规则
        // 控制股东数量不能大于1，持股比例合计不能大于100%
        InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(relations, (shareholderConfigMap, calculateUtil) ->
                InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(shareholderConfigMap, calculateUtil
                        , controlSum -> {
                            // More than one controlling shareholder logs the message on every
                            // imported row of the group.
                            if (controlSum > 1) {
                                String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                                String msg = String.format(ResManager.loadKDString("该期“%1$s”存在多个控制股东，请修改为一个。请注意是否受现有股权关系的影响。",
                                        "InvShareRelaImportNewPlugin_28", FI_BCM_FORM_PLUGIN, new Object[0]), investDate);
                                logToLogger(shareRelationsUnitedUtilEntity.getImportBillDataList(), shareRelationsUnitedUtilEntity.getLogger(), shareRelationsUnitedUtilEntity.getDataIndexMap(), shareholderConfigMap, msg);
                            }
                        }, shareScaleSum -> {
                            // Fails only when the total exceeds 100: 60 + 50 = 110 is logged,
                            // while exactly 100 passes.
                            if (new BigDecimal("100").compareTo(shareScaleSum) < 0) {
                                String investDate = InvShareRelaService.getCheckingDate(shareholderConfigMap);
                                String msg = String.format(ResManager.loadKDString("第“%1$s”期投资比例总额超过100%%，请修改。请注意是否受现有股权关系影响。",
                                        "InvShareRelaImportNewPlugin_29", FI_BCM_FORM_PLUGIN, new Object[0]), investDate);
                                logToLogger(shareRelationsUnitedUtilEntity.getImportBillDataList(), shareRelationsUnitedUtilEntity.getLogger(), shareRelationsUnitedUtilEntity.getDataIndexMap(), shareholderConfigMap, msg);
                            }
                            // Runs after each group's scale check, so the first group with any
                            // failure aborts the batch through KDBizException, which save catches.
                            KDAssert.assertTrue(shareRelationsUnitedUtilEntity.getLogger().getFailed() == 0, () -> new KDBizException(getFailMsg()));
                        })
        );
        //7, 计算变动比例
        InvShareRelaService.calculateChangeScale(relations);
    }


    /**
     * Generic failure text used for the KDBizException aborts and by failedBeforeSave.
     */
    private String getFailMsg() {
        return ResManager.loadKDString("校验失败，请按提示修改后重新导入。",
                "InvShareRelaImportNewPlugin_0", FI_BCM_FORM_PLUGIN, new Object[0]);
    }


    /**
     * 记录日志-数据逐行逐行校验
     *
     * @param importBillDataList 导入的值
     * @param logger             日志
     * @param dataIndexMap       数据关系
     * @param shareholderConfig  获取检验时间
     */
    private void logToLogger(List<ImportBillData> importBillDataList, ImportLogger logger,
                             Map<DynamicObject, Integer> dataIndexMap, Map<String, DynamicObject> shareholderConfig, String msg) {
        // For each relation in the checked group, the spreadsheet index is looked up; stored
        // relations carry -1 and get no entry, so messages land only on imported rows.
        shareholderConfig.keySet().stream()
                .forEach(number -> {
                    // db中已有的数据index为-1,不记录
                    Integer index = dataIndexMap.get(shareholderConfig.get(number));
                    if (index > -1) {
                        logger.log(importBillDataList.get(index).getStartIndex(), msg).fail();
                    }
                });
    }


    /**
     * 不需要进行下一步校验的条件
     */
    private boolean nonNeedToCheckMoreOrNoDataToSave(ImportLogger logger, ImportOperateType importType, Set<EffectiveData> overrideData, Map<String, EffectiveData> row) {
        // True when any failure exists or when the mode leaves nothing to check: NEW with no rows
        // left, OVERRIDE with no overrides, or OVERRIDENEW with both empty.
        return logger.getFailed() > 0
                //不更新 没有要保存的数据
                || (ImportOperateType.NEW == importType && row.isEmpty())
                //不新增 没有要保存的数据
                || (ImportOperateType.OVERRIDE == importType && overrideData.isEmpty())
                //都没有 没有要保存的数据
                || (ImportOperateType.OVERRIDENEW == importType && (row.isEmpty() && overrideData.isEmpty()));
    }

    /**
     * 新增数据校验
     */
    private void newAdd(List<ImportBillData> importBillDataList, ImportLogger logger, Map<String, EffectiveData> row, String colKey, EffectiveData effectiveData) {
        // Only an import row with the same key as a stored relation is rejected; removing it from
        // row keeps it out of every later step and out of the save.
        if (Objects.nonNull(effectiveData)) {
            logger.log(importBillDataList.get(effectiveData.dataIndex).getStartIndex(),
                    ResManager.loadKDString("投资单位+被投资单位+投资日期组合已存在，不能新增。",
                            "InvShareRelaImportNewPlugin_3", FI_BCM_FORM_PLUGIN, new Object[0])).fail();
            row.remove(colKey);
        }

    }

    /**
     * 遍历未被覆盖的导入数据
     */
    private void iteratorCannotOverrideData(Map<String, EffectiveData> row, Set<EffectiveData> overrideData, Consumer<EffectiveData> action) {
        // EffectiveData does not override equals, so contains matches by identity, which works
        // because overrideData holds the same instances taken from row.
        row.keySet().stream()
                .map(row::get)
                .filter(effectiveData -> !overrideData.contains(effectiveData))
                .forEach(action::accept);
    }


    /**
     * 覆盖数据, 返回被覆盖数据的id
     */
    private Long override(Set<EffectiveData> overrideData, Map<DynamicObject, Integer> dataIndexMap, DynamicObject dy, EffectiveData effectiveData) {
        // Without a matching import row the method returns null, so the stored relation keeps its
        // id in the unchanged set.
        if (Objects.nonNull(effectiveData)) {
            // The spreadsheet index is recorded so that later rule failures on this stored
            // relation are logged on the importing row.
            dataIndexMap.put(dy, effectiveData.dataIndex);
            overrideData.add(effectiveData);
            //只更新唯一组合之外的字段
            for (String field : InvShareRelaConstant.otherUpdateField()) {
                //使用导入的值更新
                dy.set(field, effectiveData.data.get(field));
            }
            return dy.getLong("id");
        }
        return null;
    }


    /**
     * 构建保存之后的结果
     *
     * @param effectiveData 有效数据
     * @param neverChangeId 不会被改变的id
     * @param entryEntity   保存之后的数据
     */
    private ApiResult buildResult(Table<Long, String, EffectiveData> effectiveData, Set<Long> neverChangeId, DynamicObject[] entryEntity) {
        List<Map<String, Object>> billResults = Lists.newArrayList();
        // Unchanged stored relations are skipped; new and overwritten ones are traced back to
        // their spreadsheet row through the row key and column key.
        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("id");

            //过滤不需要被更新的数据
            if (!neverChangeId.contains(id)) {
                Long rowKey = buildRowKey(dynamicObject);
                String colKey = buildColKey(dynamicObject);
                //获得真实index
                EffectiveData effectiveData1 = effectiveData.get(rowKey, colKey);

                BillResult billResult = new BillResult();
                billResult.setId(id);
                // dataIndex is the position in the import list, as taken from
                // ImportBillData.getDataIndex.
                billResult.setIndex(effectiveData1.dataIndex);
                billResult.setSucess(true);
                billResults.add(billResult.toMap());
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(billResults);
        return result;
    }

    /**
     * Concatenates shareholder id, investee id and the yyyy-MM-dd invest date with no separator,
     * for example "12" + "345" + the date text; time of day is dropped, so two dates on the same
     * day give the same key.
     */
    private String buildColKey(DynamicObject relation) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date investedDate = relation.getDate("investdate");

        return relation.getDynamicObject("shareholder").getString("id") +
                relation.getDynamicObject("investeecompany").getString("id") +
                dateFormat.format(investedDate);
    }

    /**
     * Row key of the effective-data table and of the DB grouping.
     */
    private Long buildRowKey(DynamicObject relation) {
        return relation.getDynamicObject("investeecompany").getLong("id");
    }


    /**
     * 获得页面数据
     */
    private void intModelAndPermMap() {
        try {
            // Reads the private "view" field declared on ctx's runtime class through reflection to
            // reach the parent form; any exception is only logged, which leaves modelId at 0 for
            // dataFromDB to reject.
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            IPageCache pageCache = parentView.getPageCache();
            // The model id comes from the parent page cache under KEY_MODEL_ID.
            this.modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
            if ("true".equals(pageCache.get("isroot"))) {
                // For root users the map stays empty, so the write-permission check in
                // checkThenGetInvestedCompanyDy never fires.
                this.permMap = Collections.emptyMap();
            } else {
                this.permMap = SerializationUtils.fromJsonString(pageCache.get("permMap"), Map.class);
            }
            this.currentShareCaseDy = (DynamicObject) parentView.getModel().getValue("sharecase");
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 仅进行基础校验： 不同数据校验，或者非法数据。校验完即可参与导入, 校验得到的投资单位+被投资单位+投资日期为唯一
     *
     * @param importBillDataList 实际导入的数据
     * @param logger             logger
     */
    private Table<Long, String, EffectiveData> getEffectiveData(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // 1 查询需要数据
        DbNumberS dbNumberS = dataFromDB(importBillDataList);
        // 2 逐行校验
        Table<Long, String, EffectiveData> effectiveDatas = HashBasedTable.create();
        // 2.1 初始化错误缓存日志
        List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);
        // rowLogs is shared across rows and cleared after each failed row; a row that passes
        // leaves it empty.
        importBillDataList.stream().forEach(importBillData -> {
            JSONObject data = importBillData.getData();
            // A missing or foreign model stops the row before any other check.
            if (!checkModel(dbNumberS, rowLogs, data)) {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
                return;
            }
            //数据校验
            DynamicObject investedCompanyDy = checkThenGetInvestedCompanyDy(dbNumberS, rowLogs, data);
            DynamicObject shareholderDy = checkThenGetShareholderDy(dbNumberS, rowLogs, data);
            DynamicObject holderEcDy = checkThenGetHolderEcDy(dbNumberS, rowLogs, data);
            DynamicObject invChangeTypeDy = checkThenGetInvChangeTypeDy(dbNumberS, rowLogs, data);
            Date investDate = checkThenGetInvestDate(rowLogs, data);

            checkIsControl(rowLogs, data);

            //投资单位与被投资单位相同
            if (data.getJSONObject("investeecompany").getString(NUMBER).equals(data.getJSONObject("shareholder").getString(NUMBER))) {
                rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("被投资单位不能和投资单位相同。",
                        "InvShareRelaImportNewPlugin_4", FI_BCM_FORM_PLUGIN, new Object[0])));
            }
            //检查数值类型列的正确性
            if (!numberColIsNumber(rowLogs, importBillData)) {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
                return;
            }
            // 投资金额 校验范围,小数位数
            BigDecimal investAmount = checkThenGetInvestAmount(rowLogs, data);
            // 期末持股比例 校验范围,精度
            BigDecimal shareScale = checkThenGetShareScale(rowLogs, data);

            // 如果不存在错误,则附上其他属性值
            if (rowLogs.isEmpty()) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
                dynamicObject.set(MODEL, modelId);
                dynamicObject.set("shareholder", shareholderDy);
                dynamicObject.set("investeecompany", investedCompanyDy);
                dynamicObject.set("sharecase", currentShareCaseDy);
                dynamicObject.set("investamount", investAmount);
                dynamicObject.set("investdate", investDate);
                //投资单位长编码位于内部公司下设置为内部投资（0）,否则设置为外部投资(1)
                dynamicObject.set("isout", shareholderDy.getString("longnumber").startsWith("InternalCompany!ICTotal!ICOEntity!") ? "0" : "1");
                dynamicObject.set("remark", data.get("remark"));
                dynamicObject.set("invchangetype", invChangeTypeDy.getLong("id"));
                dynamicObject.set("sharescale", shareScale);
                dynamicObject.set("holderec", holderEcDy);
                dynamicObject.set("invcompanycurrency", investedCompanyDy.get("currency"));
                dynamicObject.set("iscontrol", data.get("iscontrol"));
                // The same timestamp and current user fill both the creator and the modifier
                // fields of the new relation.
                Date now = TimeServiceHelper.now();
                long currUserId = RequestContext.get().getCurrUserId();
                dynamicObject.set("creatorid", currUserId);
                dynamicObject.set("createtime", now);
                dynamicObject.set("modifierid", currUserId);
                dynamicObject.set("modifytime", now);
                collectEffectiveData(dynamicObject, importBillDataList, logger, importBillData, effectiveDatas);
            } else {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
            }
        });
        return effectiveDatas;
    }

    /**
     * 收集有效数据
     *
     * @param dynamicObject 校验通过的股权关系
     * @param newDataMap 有效数据
     */
    private void collectEffectiveData(DynamicObject dynamicObject, List<ImportBillData> importBillDataList, ImportLogger logger, ImportBillData importBillData, Table<Long, String, EffectiveData> newDataMap) {
        // The position in the import list, later used to fetch the row's start index and to report
        // results.
        int dataIndex = importBillData.getDataIndex();
        Long rowKey = buildRowKey(dynamicObject);
        String colKey = buildColKey(dynamicObject);

        Map<String, EffectiveData> row = newDataMap.row(rowKey);
        if (Objects.isNull(row)) {
            newDataMap.put(rowKey, colKey, new EffectiveData(dataIndex, dynamicObject));
        } else if (Objects.nonNull(row.putIfAbsent(colKey, new EffectiveData(dataIndex, dynamicObject)))) {
            EffectiveData effectiveData = row.get(colKey);
            int dataIndex1 = effectiveData.dataIndex;
            int startIndex = importBillDataList.get(dataIndex1).getStartIndex();
            String msg = String.format(ResManager.loadKDString("股权关系与第%1$s行相同；请检查投资单位投资情况:投资单位+被投资单位+投资日期组合唯一。",
                            "InvShareRelaImportNewPlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]),
                    startIndex + 1);

            logger.log(importBillData.getStartIndex(), msg).fail();
        }
    }


    /**
     * 校验股权比例
     */
    private BigDecimal checkThenGetShareScale(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // A blank value is logged and null returned; the null is never used, because the relation
        // is built only when rowLogs is empty.
        if (StringUtils.isBlank(data.getString("sharescale"))) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("期末持股比例不能为空。",
                    "InvShareRelaImportNewPlugin_6", FI_BCM_FORM_PLUGIN, new Object[0])));
            return null;
        }
        BigDecimal shareScale = InvestUtils.convertToBigDecimal(data.get("sharescale"));
        // Accepts 0 to 100 inclusive: 100 passes, 100.5 and -1 fail.
        if (shareScale.compareTo(new BigDecimal("100")) > 0 || shareScale.compareTo(BigDecimal.ZERO) < 0) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("期末持股比例必须在0~100%之间。",
                    "InvShareRelaImportNewPlugin_7", FI_BCM_FORM_PLUGIN, new Object[0])));
        }
        // Scale counts the digits after the decimal point: 12.3456 has scale 4 and passes, 16 or
        // more digits fail.
        if (shareScale.scale() > 15) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("期末持股比例的小数不能超过15位。",
                    "InvShareRelaImportNewPlugin_8", FI_BCM_FORM_PLUGIN, new Object[0])));
        }
        return shareScale;
    }

    /**
     * 校验投资金额
     */
    private BigDecimal checkThenGetInvestAmount(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // A missing amount becomes zero; a false result from InvestUtils.checkAmountOutOfRange
        // logs the [17,4] precision message.
        BigDecimal investAmount = (data.get("investamount") == null) ? BigDecimal.ZERO : new BigDecimal(data.getString("investamount"));
        if (!InvestUtils.checkAmountOutOfRange(investAmount)) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("投资金额数值越界,精度应为[17,4]。",
                    "InvShareRelaImportNewPlugin_9", FI_BCM_FORM_PLUGIN, new Object[0])));
        }
        return investAmount;
    }


    /**
     * iscontrol must be "0" or "1" when present; a missing value passes and is stored as null.
     */
    private void checkIsControl(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        ArrayList<String> controlValue = Lists.newArrayList("0", "1");
        String isControl = data.getString("iscontrol");
        if (Objects.nonNull(isControl) && !controlValue.contains(isControl)) {
            String msg = ResManager.loadKDString("是否达成控制取值有误，请下拉选择【是/否】。",
                    "InvShareRelaImportNewPlugin_11", FI_BCM_FORM_PLUGIN, new Object[0]);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
    }

    /**
     * 校验投资日期
     */
    private Date checkThenGetInvestDate(List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        Date investDate = null;
        String investedDate = data.getString("investdate");
        //为空时记录日志后仍继续后续校验
        if (Objects.isNull(investedDate)) {
            String msg = ResManager.loadKDString("投资日期不能为空。",
                    "InvShareRelaImportNewPlugin_12", FI_BCM_FORM_PLUGIN, new Object[0]);
            // An empty date logs this message and, since no parse happens, the format message
            // below as well.
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
        if (Objects.nonNull(investedDate)) {
            // Tries each format in BatchImportHelper.IMPORT_DATE_FORMATS in order with lenient
            // parsing off; the first format that parses wins.
            for (String dateFormat : BatchImportHelper.IMPORT_DATE_FORMATS) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    sdf.setLenient(false);
                    String date = (String) data.get("investdate");
                    investDate = sdf.parse(date);
                } catch (ParseException e) {
                    investDate = null;
                    continue;
                }
                break;
            }
        }
        // Null here means the date was missing or matched none of the formats.
        if (Objects.isNull(investDate)) {
            String msg = ResManager.loadKDString("投资日期不满足格式要求。",
                    "InvShareRelaImportNewPlugin_13", FI_BCM_FORM_PLUGIN, new Object[0]);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
        return investDate;
    }

    /**
     * 数值类型转换校验
     */
    private boolean numberColIsNumber(List<ImportLogger.ImportLog> rowLogs, ImportBillData importBillData) {
        JSONObject data = importBillData.getData();
        ImportEntityMapping entityMapping = importBillData.getEntityMapping();
        try {
            // Only mapped columns with a value and an integer or decimal property are checked; the
            // first bad column throws to leave forEach, so only that column is reported.
            entityMapping.getCols().forEach((k, v) -> {
                IDataEntityProperty property = v.getProperty();
                if (Objects.nonNull(data.get(k)) && (property instanceof BigIntProp || property instanceof IntegerProp || property instanceof DecimalProp)) {
                    try {
                        new BigDecimal((String) data.get(k));
                    } catch (NumberFormatException e1) {
                        String displayName = v.getDisplayName();
                        String msg = String.format(ResManager.loadKDString("%s请录入数字类型。",
                                "InvShareRelaImportNewPlugin_14", FI_BCM_FORM_PLUGIN, new Object[0]), displayName);
                        rowLogs.add(new ImportLogger.ImportLog(msg));
                        // Rethrown so the outer catch can end the loop and return false.
                        throw e1;
                    }
                }
            });
        } catch (NumberFormatException e) {
            log.error(e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 校验 model
     */
    private boolean checkModel(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // A missing model column fails the row without further checks.
        JSONObject modelJson = data.getJSONObject(MODEL);
        if (modelJson == null) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("体系不能为空。",
                    "InvShareRelaImportNewPlugin_15", FI_BCM_FORM_PLUGIN, new Object[0])));
            return false;
        }
        // shownumber is preferred and number used as fallback; the value must equal the loaded
        // model's shownumber.
        String shownumber = modelJson.getString("shownumber");
        if (shownumber == null) {
            shownumber = modelJson.getString(NUMBER);
        }
        if (!dbNumberS.modelDy.getString("shownumber").equals(shownumber)) {
            rowLogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请确认录入体系编码为当前体系。",
                    "InvShareRelaImportNewPlugin_16", FI_BCM_FORM_PLUGIN, new Object[0])));
            return false;
        }
        return true;
    }


    /**
     * 查询导入时需要的数据
     */
    private DbNumberS dataFromDB(List<ImportBillData> importBillDataList) {
        // A zero model id means intModelAndPermMap could not read the page, so the whole batch is
        // rejected.
        KDAssert.assertFalse(modelId == 0, () -> new KDBizException(ResManager.loadKDString("当前页面体系异常，无法导入。",
                "InvShareRelaImportNewPlugin_17", FI_BCM_FORM_PLUGIN, new Object[0])));
        Set<String> entitySet = Sets.newHashSet(), interCompanySet = Sets.newHashSet(), currencySet = Sets.newHashSet(), invChangeTypeSet = Sets.newHashSet();
        // One pass over all rows gathers the numbers so each lookup table needs a single query;
        // shareholder numbers go to both the entity and inter-company sets, because internal
        // shareholders are also checked against their entity member.
        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            String orgNumber = Optional.ofNullable(data.getJSONObject("shareholder")).map(entity -> entity.getString(NUMBER)).get();
            interCompanySet.add(orgNumber);
            entitySet.add(orgNumber);
            entitySet.add(Optional.ofNullable(data.getJSONObject("investeecompany")).map(entity -> entity.getString(NUMBER)).get());
            currencySet.add(Optional.ofNullable(data.getJSONObject("holderec")).map(entity -> entity.getString(NUMBER)).get());
            invChangeTypeSet.add(Optional.ofNullable(data.getJSONObject("invchangetype")).map(entity -> entity.getString(NUMBER)).get());
        });
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "id,shownumber");
        // Entity members of the model, excluding those with the SHARE storage type, keyed by
        // number.
        Map<String, DynamicObject> entities = Arrays.stream(BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number,currency,isindependentorg",
                        new QFBuilder("model", "=", this.modelId).and(NUMBER, "in", entitySet)
                                .and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()).toArray()))
                .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy));
        Map<String, DynamicObject> interCompanies = Arrays.stream(BusinessDataServiceHelper.load("bcm_icmembertree", "id,name,number,longnumber",
                        new QFBuilder("model", "=", this.modelId).and(NUMBER, "in", interCompanySet).toArray()))
                .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy));

        Map<String, DynamicObject> currencies = Arrays.stream(BusinessDataServiceHelper.load("bcm_currencymembertree", "id,name,number",
                        new QFBuilder("model", "=", this.modelId).and(NUMBER, "in", currencySet).toArray()))
                .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy));
        DynamicObjectCollection invChangeTypeDys = QueryServiceHelper.query("bcm_invchangetype", "id,name,number,model,isdefault",
                new QFBuilder("model", "=", this.modelId).and(NUMBER, "in", invChangeTypeSet).toArray());

        final Map<String, DynamicObject> invChangeTypes = new HashMap<>(invChangeTypeDys.size());

        for (DynamicObject dynamicObject : invChangeTypeDys) {
            String changeTypeNum = dynamicObject.getString(NUMBER);
            // Default change types with the two sameControlParent values are left out of the
            // lookup, so rows naming them fail the change-type check.
            if (dynamicObject.getBoolean("isdefault") && (
                    OrgBizChangeTypeEnum.sameControlParentDisposal.getValue().equals(changeTypeNum)
                            || OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue().equals(changeTypeNum))
            ) {
                continue;
            }
            // 同编码时,体系内数据不覆盖已有数据
            invChangeTypes.compute(changeTypeNum, (number, oldValue) -> {
                if (dynamicObject.getLong(MODEL) != 0L && !Objects.isNull(oldValue)) {
                    return oldValue;
                } else {
                    return dynamicObject;
                }
            });
        }
        return new DbNumberS(modelDy, entities, interCompanies, currencies, invChangeTypes);
    }


    /**
     * 获取可用的变更类型
     */
    private DynamicObject checkThenGetInvChangeTypeDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // Only presence of the change-type number is checked; the extra-check callback does
        // nothing.
        return BatchImportHelper.doCheckNumberThenGet(rowLogs, data,
                "invchangetype", ResManager.loadKDString("变更类型",
                        "InvShareRelaImportNewPlugin_18", FI_BCM_FORM_PLUGIN, new Object[0]),
                dbNumberS.invChangeTypes, invChangeTypeDy -> {
                });
    }


    /**
     * 获取币别member
     */
    private DynamicObject checkThenGetHolderEcDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        return BatchImportHelper.doCheckNumberThenGet(rowLogs, data,
                "holderec", ResManager.loadKDString("币别",
                        "InvShareRelaImportNewPlugin_19", FI_BCM_FORM_PLUGIN, new Object[0]), dbNumberS.currencies, holderEcDy -> {
                });
    }


    /**
     * 获取投资单位member,判断内部投资单位是否为独立法人及其与币别关系正确性
     */
    private DynamicObject checkThenGetShareholderDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // The shareholder must be an inter-company member; if it is also an entity member, it must
        // be an independent legal entity and its currency must equal the imported holderec number.
        return BatchImportHelper.doCheckNumberThenGet(rowLogs, data,
                "shareholder", ResManager.loadKDString("投资单位",
                        "InvShareRelaImportNewPlugin_20", FI_BCM_FORM_PLUGIN, new Object[0]), dbNumberS.interCompanies, shareHolderDy -> {
                    String shareHolderNumber = shareHolderDy.getString(NUMBER);
                    //  1.投资单位是独立法人
                    if (dbNumberS.entities.containsKey(shareHolderNumber)) {
                        DynamicObject dynamicObject = dbNumberS.entities.get(shareHolderNumber);
                        if (!dynamicObject.getBoolean("isindependentorg")) {
                            String msg = String.format(ResManager.loadKDString("内部投资，投资单位[%1$s]必须为独立法人公司。",
                                    "InvShareRelaImportNewPlugin_22", FI_BCM_FORM_PLUGIN, new Object[0]), shareHolderNumber);
                            rowLogs.add(new ImportLogger.ImportLog(msg));
                        }
                        String targetCurrency = dynamicObject.getDynamicObject("currency").getString(NUMBER);
                        String importCurrency = data.getJSONObject("holderec").getString(NUMBER);
                        if (!Objects.equals(targetCurrency, importCurrency)) {
                            String msg = String.format(ResManager.loadKDString("投资单位为内部组织，币别应为[%1$s]，而导入的币别是[%2$s]。",
                                    "InvShareRelaImportNewPlugin_23", FI_BCM_FORM_PLUGIN, new Object[0]),
                                    targetCurrency, importCurrency);
                            rowLogs.add(new ImportLogger.ImportLog(msg));
                        }
                    }
                });
    }


    /**
     * 获取被投资单位dy,检查被投资单位是否为独立法人公司,检查被投资单位是否有对应的权限
     */
    private DynamicObject checkThenGetInvestedCompanyDy(DbNumberS dbNumberS, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // The investee must be an entity member and an independent legal entity; a recorded
        // permission other than READWRITE blocks the row, while an absent id passes.
        return BatchImportHelper.doCheckNumberThenGet(rowLogs, data,
                "investeecompany", ResManager.loadKDString("被投资单位",
                        "InvShareRelaImportNewPlugin_24", FI_BCM_FORM_PLUGIN, new Object[0]), dbNumberS.entities, investedCompanyDy -> {
                    String id = investedCompanyDy.getString("id");
                    String investedCompanyNumber = investedCompanyDy.getString(NUMBER);
                    // 2.被投资单位有权限
                    if (permMap.get(id) != null && permMap.get(id) != PermEnum.READWRITE.getValue()) {
                        String msg = String.format(ResManager.loadKDString("您无被投资单位[%1$s]写权限。",
                                "InvShareRelaImportNewPlugin_25", FI_BCM_FORM_PLUGIN, new Object[0]), investedCompanyNumber);
                        rowLogs.add(new ImportLogger.ImportLog(msg));
                    }
                    // 1.被投资单位是独立法人
                    if (!investedCompanyDy.getBoolean("isindependentorg")) {
                        String msg = String.format(ResManager.loadKDString("被投资单位[%1$s]必须为独立法人公司。",
                                "InvShareRelaImportNewPlugin_26", FI_BCM_FORM_PLUGIN, new Object[0]), investedCompanyNumber);
                        rowLogs.add(new ImportLogger.ImportLog(msg));
                    }
                });
    }


    /**
     * 导入的有效数据及其在导入列表中的位置
     */
    private static class EffectiveData {
        /**
         * Position of the row in importBillDataList, used for log lines and result indexes.
         */
        final int dataIndex;
        /**
         * The relation built from the row; override copies its non-key fields onto a stored
         * relation.
         */
        final DynamicObject data;

        public EffectiveData(int dataIndex, DynamicObject data) {
            this.dataIndex = dataIndex;
            this.data = data;
        }
    }


    /**
     * Lookup tables keyed by number, loaded once per save by dataFromDB and read by the row
     * checks.
     */
    private static class DbNumberS {
        final DynamicObject modelDy;

        final Map<String, DynamicObject> entities, interCompanies, currencies, invChangeTypes;

        public DbNumberS(DynamicObject modelDy, Map<String, DynamicObject> entities, Map<String, DynamicObject> interCompanies,
                         Map<String, DynamicObject> currencies, Map<String, DynamicObject> invChangeTypes) {
            this.modelDy = modelDy;
            this.entities = entities;
            this.interCompanies = interCompanies;
            this.currencies = currencies;
            this.invChangeTypes = invChangeTypes;
        }
    }

    /**
     * 临时聚合数据
     */
    private static class ShareRelationsUnitedUtilEntity {
        /**
         * The list and logger of the current save, used to turn spreadsheet indexes into logged
         * rows.
         */
        private final List<ImportBillData> importBillDataList;
        private final ImportLogger logger;
        private final ImportOperateType importType;
        /**
         * Import rows that overwrote a stored relation for the current investee; cleared per
         * investee.
         */
        private final Set<EffectiveData> overrideData;
        /**
         * Maps each relation of the current investee to its spreadsheet index, -1 for stored
         * relations not overwritten.
         */
        private final Map<DynamicObject, Integer> dataIndexMap;
        /**
         * Ids of the current investee's stored relations that stay unchanged; save copies them
         * into neverChangeId.
         */
        private final Set<Long> relationIds;
        /**
         * Import rows of the current investee; must be set before doNewAddCheckOrOverride runs.
         */
        private Map<String, EffectiveData> row;

        public ShareRelationsUnitedUtilEntity(List<ImportBillData> importBillDataList, ImportLogger logger, ImportOperateType importType, Set<EffectiveData> overrideData, Map<DynamicObject, Integer> dataIndexMap, Set<Long> relationIds) {
            this.importBillDataList = importBillDataList;
            this.logger = logger;
            this.importType = importType;
            this.overrideData = overrideData;
            this.dataIndexMap = dataIndexMap;
            this.relationIds = relationIds;
        }

        public List<ImportBillData> getImportBillDataList() {
            return importBillDataList;
        }

        public ImportLogger getLogger() {
            return logger;
        }

        public ImportOperateType getImportType() {
            return importType;
        }

        public Set<EffectiveData> getOverrideData() {
            return overrideData;
        }

        public Map<DynamicObject, Integer> getDataIndexMap() {
            return dataIndexMap;
        }

        public Set<Long> getRelationIds() {
            return relationIds;
        }

        public Map<String, EffectiveData> getRow() {
            return row;
        }

        public void setRow(Map<String, EffectiveData> row) {
            this.row = row;
        }
    }
}
