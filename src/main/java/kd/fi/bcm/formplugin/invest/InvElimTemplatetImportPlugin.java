/*
 * Imports investment elimination templates in bulk for the model open in the calling page, turning
 * each imported bill's JSON into a template entity and saving new and changed templates together.
 * save drives the run: intModelAndPermMap reads the model from the parent view's page cache,
 * getEffectiveData batch-loads every referenced member, catalog, holding type, scenario, year and
 * period and checks each bill with its rule entries, collectionData matches bills to stored
 * templates by bill number and numbers the unnumbered ones, dbUniValid checks names against the
 * database, and doSave writes everything in one transaction. Each stage logs row errors to the
 * ImportLogger, and any failure stops the run with a KDBizException that save turns into a result
 * failing the whole batch. modelId, modelDy and pageCache are instance state set by
 * intModelAndPermMap, so it must run before the other stages.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.invest.util.InvRelaTypeConfigUtil;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * bcm_invelimtemplate
 * 投资抵消模板 导入插件
 */
public class InvElimTemplatetImportPlugin extends BatchImportPlugin {

    public static final String SEPARATOR = "@@@";
    /**
     * Lower-cased dimension numbers whose member query in dataFromDB also admits the model's two
     * system-variable members; INTERNALCOMPANY also selects the column list in getDimField.
     */
    public static final String MYCOMPANY = "mycompany";
    public static final String INTERNALCOMPANY = "internalcompany";

    /**
     * Fills the two lookup maps between the dimension numbers returned for the model (dim1 to
     * dim6) and the import field names userdefine1 to userdefine6; getAllDims uses the first
     * direction, and validDimMember uses the reverse one to find a display name.
     */
    public InvElimTemplatetImportPlugin() {
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");

        userdefineMap2fields.put("userdefine1", "dim1");
        userdefineMap2fields.put("userdefine2", "dim2");
        userdefineMap2fields.put("userdefine3", "dim3");
        userdefineMap2fields.put("userdefine4", "dim4");
        userdefineMap2fields.put("userdefine5", "dim5");
        userdefineMap2fields.put("userdefine6", "dim6");
    }

    private static Log log = LogFactory.getLog(InvElimTemplatetImportPlugin.class);
    private static final String NUMBER = "number";

    private static final String MODEL = "model";
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";

    /**
     * Current model id, read from the parent page cache by intModelAndPermMap; it stays 0 when
     * that lookup fails, and getEffectiveData then rejects the import.
     */
    private long modelId;

    /**
     * Parent view page cache, set by intModelAndPermMap and also handed to the formula parser in
     * validRuleexpr.
     */
    IPageCache pageCache;

    /**
     * Current model row holding id and shownumber; checkModel compares each bill's model with it,
     * and cvtDynamicObject writes its id into the model property.
     */
    DynamicObject modelDy;
    /**
     * Dimensions left out when rule entries are checked: getEffectiveData removes these and
     * entityDims from the model's dimension list before its per-entry checks.
     */
    private String[] noDealDims = {"scenario", MODEL, "entity", "period", "year", "currency"};
    /**
     * Dimensions checked only on the bill header; validDimMember also lets members of these
     * dimensions be non-leaf.
     */
    private String[] entityDims = {"process"};

    private final Map<String, String> userdefineMap2Nums = new HashMap<>();
    private final Map<String, String> userdefineMap2fields = new HashMap<>();

    /**
     * Forces batch mode for this import; the batch size comes from getBatchImportSize.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    protected int getBatchImportSize() {
        return 50000;
    }

    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // Rows already failed by earlier checks end the run before any database work, and
        // failedBeforeSave reports the whole batch as failed.
        if (logger.getFailed() != 0) {
            return failedBeforeSave(importBillDataList, logger);
        }
        ApiResult result;
        try {
            // Must come first: it sets modelId, modelDy and pageCache, which every later stage
            // reads.
            intModelAndPermMap();
            // <import_row_Key, db_data_Key, EffectiveData> 解析后有效数据
            Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> effectiveDataFromImport = getEffectiveData(importBillDataList, logger, modelId, "bcm_invelimtemplate");
            // Each stage logs per-row errors and carries on; this check stops before the next
            // stage once any row has failed, and the thrown exception is turned into a failed
            // result by the catch below.
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            // 按编码查询数据库已有数据
            Map<String, DynamicObject> dataFromDB = selectDataFromDB(effectiveDataFromImport.p1);
            // 待保存的数据 包含数据库数据
            Set<DynamicObject> dataCollection = collectionData(effectiveDataFromImport.p1, effectiveDataFromImport.p2, dataFromDB, logger);
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            // 表单唯一性校验
            dbUniValid(logger, effectiveDataFromImport.p3, dataFromDB);
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            // Only reached when every row passed; the saved objects are then matched back to their
            // import rows by bill number and business key.
            DynamicObject[] entryEntity = doSave(dataCollection);
            result = buildResult(effectiveDataFromImport.p1, entryEntity);
        } catch (KDBizException e) {
            log.error(e);
            // The exception message is attached to the highest row number already in the log
            // cache; when nothing has been logged, orElseThrow rethrows the exception itself.
            int lastFailRow = logger.getLogCache()
                    .keySet()
                    .stream()
                    .max(Integer::compareTo)
                    .orElseThrow(() -> e);
            // Every row of the batch is counted as failed, and the returned result lists no saved
            // bills.
            logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());
            result = new ApiResult();
            result.setSuccess(true);
            result.setData(Collections.emptyList());
        }
        return result;
    }

    /**
     * 业务唯一性校验
     * 因为存在修改情况，导入文件中的业务唯一标识可能和其他表单业务唯一标识重复，需要修正后的不同标识和数据库数据比较
     */
    private void dbUniValid(ImportLogger logger, Map<String, EffectiveData> effectiveDataFromImport, Map<String, DynamicObject> dataFromDB) {
        // 数据库中按业务唯一键分组的数据
        Map<String, DynamicObject> dataFromDBByBizKey = selectDataFromDBByBizKey();

        // Keys of this map are business keys (name@@@model id), built the same way as the database
        // map, so they can be looked up in it directly. Example: bill T-01 named Cash over stored
        // T-01, also named Cash, passes because both ids match; a bill named Cash whose number is
        // not T-02 fails when stored T-02 is named Cash.
        effectiveDataFromImport.entrySet().stream().forEach(data -> {
            final String key = data.getKey();
            EffectiveData value = data.getValue();
            String bizUniKey = buildBizUniKey(value.data);
            String rowKey = buildRowKey(value.data);
            // The stored template with this bill's number, if any; bills that got a generated
            // number in collectionData find none here, so any name clash for them is an error.
            DynamicObject dyFromDb = dataFromDB.get(rowKey);
            // A row conflicts when another template with the same name already exists in the
            // model. The exception is when that template is the very record this row updates.
            // Renaming a record to its own current name is therefore allowed.
            if (dataFromDBByBizKey.containsKey(key) && (dyFromDb == null || dyFromDb.getLong("id") != dataFromDBByBizKey.get(key).getLong("id"))) {
                logger.logAll(value.startIndex, new String[]{ResManager.loadKDString(
                        "“名称”、“体系”的组合值与其他表单重复。", "InvElimTemplatetImportPlugin_9",
                        FI_BCM_FORM_PLUGIN)}).fail();
            }
        });

    }

    /**
     * Loads every template of the current model as query rows, where model holds only the id,
     * keyed by business key; when two stored templates share a key, the first one read is kept.
     */
    private Map<String, DynamicObject> selectDataFromDBByBizKey() {

        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invelimtemplate", "id,name,model",
                qfBuilder.toArray(), "name,model");

        Map<String, DynamicObject> collect = tpls.stream()
                .collect(Collectors.toMap(k -> buildBizUniKey(k), v -> v, (v1, v2) -> v1));

        return collect;
    }

    /**
     * Finds stored templates whose bill number is a row key of the import table: a light query
     * gets their ids, then the full entities are loaded so an update can change them, entries
     * included. The result is keyed by bill number.
     */
    private Map<String, DynamicObject> selectDataFromDB(Table<String, String, EffectiveData> effectiveDataFromImport) {
        Set<String> allInvestedCompany = effectiveDataFromImport.rowKeySet();
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId)
                .and("billno", "in", allInvestedCompany);

        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invelimtemplate", "id", qfBuilder.toArray());
        List<Long> ids = tpls.stream().map(tpl -> tpl.getLong("id")).collect(Collectors.toList());
        DynamicObject[] tplDys = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bcm_invelimtemplate"));
        return Arrays.stream(tplDys).collect(Collectors.toMap(dy -> dy.getString("billno"), dy -> dy));

    }

    /**
     * Decides for each checked bill whether it updates or adds a template and returns the set to
     * save. A bill whose number is stored becomes an update applied onto the loaded entity; a bill
     * with an unknown number is added if the number passes BCMNumberRule; bills without a number
     * get one from the coding rule. The import type steers this: NEW rejects bills that already
     * exist, and OVERRIDE keeps only updates.
     */
    private Set<DynamicObject> collectionData(Table<String, String, EffectiveData> effectiveDataMap,
            List<EffectiveData> effectiveDataList,
            Map<String, DynamicObject> dataFromDB, ImportLogger logger) {
        Set<DynamicObject> updateSet = new HashSet<>(16);
        Set<DynamicObject> addSet = new HashSet<>(16);
        HashSet<DynamicObject> resultSet = new HashSet<>();
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        // 数据库查询更新数据
        effectiveDataMap.cellSet()
                .forEach(cell -> {
                    String key = cell.getRowKey();
                    EffectiveData data = cell.getValue();
                    // Row keys are non-empty bill numbers; bills without a number are only in
                    // effectiveDataList and are handled further down.
                    DynamicObject dyfromdb = dataFromDB != null ? dataFromDB.get(key) : null;
                    if (dyfromdb != null) {
                        if (ImportOperateType.NEW == importType) {
                            String msg = ResManager.loadKDString("数据已存在，不可新增。",
                                    "InvElimTemplatetImportPlugin_0",
                                    FI_BCM_FORM_PLUGIN);
                            logger.logAll(data.startIndex, new String[]{msg}).fail();
                        } else {
                            // A stored template with status C cannot be updated; the logged
                            // failure makes save stop before doSave.
                            if ("C".equals(dyfromdb.getString("billstatus"))) {
                                String msg = ResManager.loadKDString("数据已启用，不可更新。",
                                        "InvElimTemplatetImportPlugin_10",
                                        FI_BCM_FORM_PLUGIN);
                                logger.logAll(data.startIndex, new String[]{msg}).fail();
                            }
                            // The update reuses the bill's raw JSON and resolved members kept in
                            // EffectiveData and writes them onto the stored entity, so its id
                            // stays and doSave treats it as an update.
                            DynamicObject dynamicObject = cvtDynamicObject(modelDy, dataFromDB.get(key), data.dataJson, data.dimdys);
                            updateSet.add(dynamicObject);
                        }
                    } else {
                        // A user-supplied number for a new template must pass the number format
                        // check, otherwise the row fails.
                        if (BCMNumberRule.checkNumber(data.data.getString("billno"))) {
                            addSet.add(data.data);
                        } else {
                            String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                                    "InvElimTemplatetImportPlugin_14",
                                    FI_BCM_FORM_PLUGIN);
                            logger.logAll(data.startIndex, new String[]{msg}).fail();
                        }
                    }
                });
        // 库有更新
        resultSet.addAll(updateSet);

        // In OVERRIDE mode nothing new is added: neither unnumbered bills nor bills whose number
        // is not stored end up in the result.
        if (ImportOperateType.OVERRIDE != importType) {
            if (CollectionUtils.isNotEmpty(effectiveDataList)) {
                // A blank template entity is passed to the coding rule to request one number per
                // unnumbered bill in a single call.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");

                final String[] billNos;
                try {
                    billNos = CodeRuleServiceHelper.getBatchNumber("bcm_invelimtemplate", dynamicObject, null, effectiveDataList.size());
                    // An empty or short batch of numbers is an error; any exception in this block,
                    // this one included, is replaced by the same coding-rule message and ends the
                    // import through save's catch.
                    if (billNos.length < 1 || billNos.length != effectiveDataList.size()) {
                        throw new KDBizException(ResManager.loadKDString("系统配置管理中编码规则生成编码不足或者异常，请重新设置编码规则。",
                                "InvElimTemplatetImportPlugin_11",
                                FI_BCM_FORM_PLUGIN));
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("系统配置管理中编码规则生成编码不足或者异常，请重新设置编码规则。",
                            "InvElimTemplatetImportPlugin_11",
                            FI_BCM_FORM_PLUGIN));
                }

                // The counter is an AtomicInteger because the lambda cannot change a local int;
                // the i-th unnumbered bill in list order gets the i-th generated number.
                AtomicInteger index = new AtomicInteger();
                effectiveDataList.stream()
                        .forEach(data -> {
                            final String billNo = billNos[index.get()];
                            data.data.set("billno", billNo);
                            index.getAndIncrement();
                            addSet.add(data.data);
                            // Registers the new number in the table so buildResult can find this
                            // bill's import index by bill number and business key.
                            effectiveDataMap.put(billNo, buildBizUniKey(data.data), data);
                        });
            }
            resultSet.addAll(addSet);
        }

        return resultSet;
    }

    /**
     * Reports a batch that already has failed rows: the standard failure message goes on the
     * highest logged row, or on row 5 when the cache is empty, and every row of the batch is
     * counted as failed.
     */
    private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
        int lastFailRow = logger.getLogCache()
                .keySet()
                .stream()
                .max(Integer::compareTo)
                .orElseGet(() -> 5);
        logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size());
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(Collections.emptyList());
        return result;
    }

    private String getFailMsg() {
        return ResManager.loadKDString("校验失败，请按提示修改后重新导入。",
                "InvShareRelaImportNewPlugin_0",
                FI_BCM_FORM_PLUGIN);
    }

    /**
     * Splits the objects by id, with 0 meaning not yet stored, and saves updates first and then
     * additions inside one required transaction. On any exception the transaction is marked for
     * rollback and the exception rethrown. Returns the same objects that were passed in.
     */
    private DynamicObject[] doSave(Set<DynamicObject> data) {
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();

        for (DynamicObject datum : data) {
            if (datum.getLong("id") == 0) {
                addNew.add(datum);
            } else {
                update.add(datum);
            }
        }

        try (TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()) {
                    SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
                }
                if (!addNew.isEmpty()) {
                    SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
                }
                return data.toArray(new DynamicObject[0]);
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
    }

    /**
     * Builds one success entry per saved object with its id and the import data index, found by
     * looking up its bill number and business key in the table. This relies on each saved object's
     * number, name and model matching the keys its bill was filed under.
     */
    private ApiResult buildResult(Table<String, String, EffectiveData> effectiveData,
            DynamicObject[] entryEntity) {
        List<Map<String, Object>> billResults = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("id");
            String rowKey = buildRowKey(dynamicObject);
            String bizkey = buildBizUniKey(dynamicObject);
            EffectiveData effectiveData1 = effectiveData.row(rowKey).get(bizkey);
            BillResult billResult = new BillResult();
            billResult.setId(id);
            billResult.setIndex(effectiveData1.dataIndex);
            billResult.setSucess(true);
            billResults.add(billResult.toMap());
        }

        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(billResults);
        return result;
    }


    /**
     * 行唯一标识 编码
     */
    private String buildRowKey(DynamicObject relation) {
        return relation.getString("billno");
    }

    /**
     * 表单唯一标识 名称+体系
     */
    private String buildBizUniKey(DynamicObject dy) {
        // The model is keyed by its id, whether dy holds the model object (an imported or loaded
        // template) or only its id (a query row), so keys from both sources can be compared.
        Object model = dy.get("model");
        return dy.getString("name") + SEPARATOR + (model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model);
    }

    /**
     * 获取当前体系和页面缓存
     */
    private void intModelAndPermMap() {
        // The import context keeps the form view in a private field named view, so it is read by
        // reflection; the model id comes from the parent view's page cache under KEY_MODEL_ID.
        try {
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            pageCache = parentView.getPageCache();
            modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));

            modelDy = QueryServiceHelper.queryOne("bcm_model", "id,shownumber", new QFilter[]{new QFilter("id", "=", modelId)});

        } catch (Exception e) {
            // Any failure here is only logged, leaving modelId at 0; getEffectiveData then stops
            // the import.
            log.error(e);
        }
    }

    /**
     * 获取有效数据 <import_row_Key, db_data_Key, EffectiveData>
     */
    private Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> getEffectiveData(List<ImportBillData> importBillDataList,
            ImportLogger logger, Long modelId, String entityName) {
        // All dimension numbers of the model, with dim1 to dim6 renamed to their userdefine
        // fields; the list is used whole for collecting and loading members, then trimmed for the
        // entry checks.
        List<String> allDim = getAllDims(modelId);

        // Rejects the import when intModelAndPermMap could not read a model id.
        KDAssert.assertFalse(modelId == 0L, () -> new KDBizException(ResManager.loadKDString("当前页面体系异常，无法导入。",
                "InvShareRelaImportNewPlugin_17",
                FI_BCM_FORM_PLUGIN)));

        // 收集维度成员编码，用于批量查询
        HashMultimap multimap = HashMultimap.create();
        // 模板分类编码
        Set<String> templateCatalogNumbers = new HashSet<>(16);

        // Holding-type numbers split by category, plus scenario, year, period and adjustment
        // catalog numbers, all gathered in one pass so that each kind is queried once.
        Set<String> templateRelationNumbers = new HashSet<>(16);
        Set<String> templateChangeTypeNumbers = new HashSet<>(16);
        Set<String> templateScenariosNumbers = new HashSet<>(16);
        Set<String> templateEffectYearsNumbers = new HashSet<>(16);
        Set<String> templateEffectPeriodsNumbers = new HashSet<>(16);
        Set<String> templateElimCatalogNumbers = new HashSet<>(16);

        // First pass: collect every number the batch mentions, on bill headers and in the
        // invelimtplentry rule entries, before any query runs.
        importBillDataList.stream()
                .map(ImportBillData::getData)
                .forEach(data -> {
                    JSONArray invelimtplentry = data.getJSONArray("invelimtplentry");

                    collectDimNumbers(allDim, multimap, data, invelimtplentry);

                    Optional<String> templatCatalogNumber = Optional.ofNullable((JSONObject) data.get("templatecatalog"))
                            .map(catalog -> catalog.getString(NUMBER));
                    if (templatCatalogNumber.isPresent()) {
                        templateCatalogNumbers.add(templatCatalogNumber.get());
                    }

                    Optional<String> number = Optional.ofNullable((JSONObject) data.get("adjustcatalog"))
                            .map(catalog -> catalog.getString(NUMBER));
                    if (number.isPresent()) {
                        templateElimCatalogNumbers.add(number.get());
                    }

                    collectRelationNubmers(templateRelationNumbers, templateChangeTypeNumbers, data);

                    collectScenceNumbers(templateScenariosNumbers, data);

                    collectPeriodNumbers(templateEffectYearsNumbers, templateEffectPeriodsNumbers, data);
                });

        // 维度成员查询
        Map<String, Map<String, DynamicObject>> dbNumberS = dataFromDB(multimap, allDim);

        // 模板分类
        Map<String, DynamicObject> templateCatalogFromDB = templateCatalogFromDB(templateCatalogNumbers);

        // 调整类模板分类
        Map<String, DynamicObject> templateElimCatalogFromDB = templateElimCatalogFromDB(templateElimCatalogNumbers);

        // 持股类型FromDB
        Map<String, DynamicObject> templateRelationTypeFromDB = templateRelationTypeFromDB(templateRelationNumbers,
                templateChangeTypeNumbers);

        //应用情景
        Map<String, DynamicObject> templateScenariosFromDB = templateScenariosFromDB(templateScenariosNumbers);

        // 应用期间
        Map<String, Map<String, DynamicObject>> templateEffectPeriodFromDB = templateEffectPeriodFromDB(templateEffectYearsNumbers,
                templateEffectPeriodsNumbers);

        //业务单据唯一性校验,交互 <import_row_Key, db_data_Key, EffectiveData>
        Table<String, String, EffectiveData> effectiveDatas = HashBasedTable.create();

        //表单唯一性校验 <表单唯一键（名称，体系），数据>
        Map<String, EffectiveData> bizDatas = new HashMap<>(16);

        //编码为空数据
        List<EffectiveData> addNewEffectiveDatas = new ArrayList<>(16);

        // 当前行错误日志信息 交互
        List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);

        // 单据头只校验过程维度
        List<String> entityDimList = Arrays.asList(entityDims);
        // From here allDim holds only the dimensions checked on rule entries; the header dimension
        // process is checked separately through entityDimList.
        allDim.removeAll(Arrays.asList(noDealDims));
        allDim.removeAll(entityDimList);
        // 投资类型关系配置
        Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig = InvRelaTypeConfigUtil.getInvRelaTypeConfig(modelId);

        // Second pass: each bill is checked against the preloaded data. rowLogs gathers the errors
        // of the bill's first file row and is cleared after being logged, so the one list is
        // reused across bills.
        importBillDataList.stream()
                .forEach(importBillData -> {
                    JSONObject dataEntity = importBillData.getData();

                    // 模型校验，清空rowLogs所有信息
                    if (!checkModel(modelDy, rowLogs, dataEntity)) {
                        // A bill for another model is rejected before any other check runs.
                        logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                        rowLogs.clear();
                        return;
                    }
                    // 当前行成员数据, 维度No,维度成员实体map
                    Map<String, Map<String, DynamicObject>> dimDys = new HashMap<>(16);

                    // 校验第一层的单据头指定维度
                    validDimMember(entityDimList, dbNumberS, rowLogs, dimDys, dataEntity);

                    // 过程默认值校验
                    validProcess(rowLogs, dataEntity);

                    // 模板分类校验
                    validTemplateCatalog(templateCatalogFromDB, rowLogs, dimDys, dataEntity);

                    // 持股类型校验
                    validInvrelaType(invRelaTypeConfig, rowLogs, dataEntity,
                            templateRelationTypeFromDB);

                    // 应用情景校验
                    validApplyScence(templateScenariosFromDB, rowLogs, dataEntity, dimDys);

                    // 应用期间校验
                    validEffectPeriod(templateEffectPeriodFromDB, rowLogs, dataEntity, dimDys);

                    //调整分类校验
                    validTemplateElimCatalog(templateElimCatalogFromDB, rowLogs, dimDys, dataEntity);

                    //是否调整类型校验
                    Boolean adjustment = dataEntity.getBoolean("adjustment");

                    // Rule entries are checked in order; index counts balancing-number formulas
                    // across this bill's entries, and logIndex is the entry's offset from the
                    // bill's start row.
                    JSONArray invelimtplentry = dataEntity.getJSONArray("invelimtplentry");

                    // 模板规则
                    int index = 0;
                    int logIndex = 0;
                    for (Object json : invelimtplentry) {
                        JSONObject data = (JSONObject) json;
                        // 模板行维度校验
                        List<ImportLogger.ImportLog> entryRowLogs = new ArrayList<>(16);
                        // Entry members go into the same dimDys as the header, so cvtDynamicObject
                        // can later resolve both from one map.
                        validDimMember(allDim, dbNumberS, entryRowLogs, dimDys, data);
                        // 模板公式及平衡数校验
                        index = validRuleexpr(data, entryRowLogs, index);
                        //组织行校验
                        validEntity(data, entryRowLogs, adjustment);

                        // Errors of the first entry share the header's file row and join rowLogs;
                        // errors of later entries are logged at start row plus offset, e.g. the
                        // third entry of a bill starting at row 10 is logged at row 12.
                        if (!entryRowLogs.isEmpty()) {
                            if (logIndex == 0) {
                                rowLogs.addAll(entryRowLogs);
                            } else {
                                logger.logAll(importBillData.getStartIndex() + logIndex, entryRowLogs).fail();
                            }
                            entryRowLogs.clear();
                        }
                        logIndex++;

                    }
                    // Only a bill with no errors on its first row is converted: a new entity is
                    // filled from the JSON, given a default balance type, and checked for
                    // duplicates within the batch.
                    if (rowLogs.isEmpty()) {

                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                        dynamicObject = cvtDynamicObject(modelDy, dynamicObject, dataEntity, dimDys);

                        moreNewAdd(dynamicObject);

                        EffectiveData effectiveData = new EffectiveData(importBillData.getDataIndex(), importBillData.getStartIndex(), dynamicObject, dataEntity, dimDys);
                        collectEffectiveData(effectiveData, logger, importBillDataList, bizDatas, effectiveDatas, addNewEffectiveDatas);
                    } else {
                        logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                        rowLogs.clear();
                    }
                });

        // Returns the table of numbered bills keyed by bill number and business key, the list of
        // bills without a number, and the map of all accepted bills by business key.
        return new Tuple<>(effectiveDatas, addNewEffectiveDatas, bizDatas);
    }


    /**
     * 查询调整类模板分类
     */
    private Map<String, DynamicObject> templateElimCatalogFromDB(Set<String> templateElimCatalogNumbers) {
        // When any bill names an adjustment catalog, every catalog allowed by the model's
        // permission filter is loaded, not only the named numbers; among rows with the same number
        // the later one wins.
        if (CollectionUtils.isNotEmpty(templateElimCatalogNumbers)) {
            QFilter adjustCatalogFilter = AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId);
            return QueryServiceHelper.query("bcm_templatecatalog", "id,number",
                            new QFilter[]{adjustCatalogFilter})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Puts a bill's holding-type number in the relation set, or for any other category in the
     * change-type set, matching the two queries in templateRelationTypeFromDB.
     */
    private void collectRelationNubmers(Set<String> templateRelationNumbers, Set<String> templateChangeTypeNumbers,
            JSONObject data) {
        String categorized = data.getString("categorized");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
            templateRelationNumbers.add(data.getString("invrelatypenum"));
        } else {
            templateChangeTypeNumbers.add(data.getString("invrelatypenum"));
        }
    }

    /**
     * Gathers year and period numbers from each row of the bill's effective list; a row may name
     * either one or both.
     */
    private void collectPeriodNumbers(Set<String> templateEffectYearsNumbers, Set<String> templateEffectPeriodsNumbers,
            JSONObject data) {
        JSONArray effectPeriods = (JSONArray) data.get("effective");
        if (Optional.ofNullable(effectPeriods)
                .isPresent()) {
            effectPeriods.forEach(effectPeriod -> {
                Optional<Object> yearNumber = Optional.ofNullable(((JSONObject) effectPeriod).get("effectiveyear"))
                        .map(meb -> ((JSONObject) meb).get(NUMBER));
                if (yearNumber.isPresent()) {
                    templateEffectYearsNumbers.add((String) yearNumber.get());
                }

                Optional<Object> periodNumber = Optional.ofNullable(((JSONObject) effectPeriod).get("effectiveperiod"))
                        .map(meb -> ((JSONObject) meb).get(NUMBER));
                if (periodNumber.isPresent()) {
                    templateEffectPeriodsNumbers.add((String) periodNumber.get());
                }
            });
        }
    }

    /**
     * Gathers scenario member numbers from each row of the bill's scenarios list.
     */
    private void collectScenceNumbers(Set<String> templateScenariosNumbers, JSONObject data) {
        JSONArray scenarios = (JSONArray) data.get("scenarios");
        if (Optional.ofNullable(scenarios)
                .isPresent()) {
            scenarios.forEach(scen -> {
                Optional<Object> number = Optional.ofNullable(((JSONObject) scen).get("scenariomeb"))
                        .map(meb -> ((JSONObject) meb).get(NUMBER));
                if (number.isPresent()) {
                    templateScenariosNumbers.add((String) number.get());
                }
            });
        }
    }

    /**
     * 应用期间校验
     */
    private void validEffectPeriod(Map<String, Map<String, DynamicObject>> templateEffectPeriodFromDB,
            List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity,
            Map<String, Map<String, DynamicObject>> dimDys) {
        // Each effective row needs a year scope and an apply type and at least one of year and
        // period; the named members are checked and recorded in dimDys, then the row is compared
        // with earlier rows of the same bill for overlap.
        JSONArray effectperiods = (JSONArray) dataEntity.get("effective");

        String yearName = ResManager.loadKDString("财年", "InvElimTemplatetImportPlugin_18",
                FI_BCM_FORM_PLUGIN);
        String periodName = ResManager.loadKDString("期间", "InvElimTemplatetImportPlugin_19",
                FI_BCM_FORM_PLUGIN);
        List<Map<String, Object>> checkUp = new ArrayList<>(16);
        if (Optional.ofNullable(effectperiods)
                .isPresent()) {
            // Once an overlap is found the flag turns false and later rows are no longer compared,
            // so at most one overlap message is logged per bill.
            AtomicBoolean flag = new AtomicBoolean(true);
            effectperiods.forEach(effectperiod -> {
                JSONObject yearJson = ((JSONObject) effectperiod).getJSONObject("effectiveyear");
                JSONObject periodJson = ((JSONObject) effectperiod).getJSONObject("effectiveperiod");
                String yearScop = ((JSONObject) effectperiod).getString("yearscope");
                String applytype = ((JSONObject) effectperiod).getString("applytype");
                if (StringUtils.isBlank(yearScop) || StringUtils.isBlank(applytype)) {
                    String msg = ResManager.loadKDString("适用类型或财年范围不能为空。",
                            "CheckTmplBatchImportPlugin_55", "fi-bcm-formplugin", new Object[]{});
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                    return;
                }

                if (Objects.isNull(yearJson) && Objects.isNull(periodJson)) {
                    String msg = ResManager.loadKDString("财年编码期间编码不能都为空。",
                            "CheckTmplBatchImportPlugin_58",
                            "fi-bcm-formplugin", new Object[]{});
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                    return;
                } else {
                    if (Objects.nonNull(yearJson)) {
                        validApplyDim(rowLogs, (JSONObject) effectperiod, templateEffectPeriodFromDB.get(DimTypesEnum.YEAR.getNumber()), dimDys, yearName, "effectiveyear");
                    }
                    if (Objects.nonNull(periodJson)) {
                        validApplyDim(rowLogs, (JSONObject) effectperiod, templateEffectPeriodFromDB.get(DimTypesEnum.PERIOD.getNumber()), dimDys, periodName, "effectiveperiod");
                    }
                }
                if (flag.get()) {
                    String yearNumber = "";
                    String periodNumber = "";
                    if (Optional.ofNullable(yearJson)
                            .isPresent()) {
                        yearNumber = yearJson.getString(NUMBER);
                    }
                    if (Optional.ofNullable(periodJson)
                            .isPresent()) {
                        periodNumber = periodJson.getString(NUMBER);
                    }
                    // A missing year or period becomes an empty number here, and getRowMap turns
                    // an empty period into ALL.
                    Map<String, Object> temp = getRowMap(yearScop, yearNumber, periodNumber);
                    flag.set(checkRepeatEffectPeriod(rowLogs, checkUp, temp));
                    checkUp.add(temp);
                }
            });
        }
    }

    /**
     * A bill with no scenarios list is rejected; each listed scenario member is checked against
     * the preloaded scenarios and recorded in dimDys under scenariomeb.
     */
    private void validApplyScence(Map<String, DynamicObject> templateScenariosFromDB,
            List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity,
            Map<String, Map<String, DynamicObject>> dimDys) {
        JSONArray scenarios = (JSONArray) dataEntity.get("scenarios");

        String scenarioName = ResManager.loadKDString("情景", "InvElimTemplatetImportPlugin_16",
                FI_BCM_FORM_PLUGIN);
        if (Optional.ofNullable(scenarios)
                .isPresent()) {
            scenarios.forEach(scen -> validApplyDim(rowLogs, (JSONObject) scen, templateScenariosFromDB, dimDys, scenarioName, "scenariomeb"));
        } else {
            String msg = ResManager.loadKDString("无适用情景设置，请检查。",
                    "InvElimTemplatetImportPlugin_17",
                    FI_BCM_FORM_PLUGIN);
            rowLogs.add(new ImportLogger.ImportLog(msg));
        }
    }

    /**
     * For each dimension, adds the header member number under the lower-cased dimension and each
     * non-empty entry member number under the dimension as given. For data sort the entry field is
     * datasource, so entry numbers are read from that field.
     */
    private void collectDimNumbers(List<String> allDim, HashMultimap multimap, JSONObject data,
            JSONArray invelimtplentry) {
        allDim.stream()
                .forEach(dim -> {
                    String dimLow = dim.toLowerCase(Locale.ENGLISH);
                    String dimValue = data.getJSONObject(dimLow) != null ? data.getJSONObject(dimLow)
                            .getString(NUMBER) : null;
                    if (StringUtils.isNotEmpty(dimValue)) {
                        multimap.put(dimLow, dimValue);
                    }
                    if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                        dimLow = "datasource";
                    }
                    for (Object json : invelimtplentry) {
                        JSONObject finalJson = (JSONObject) json;
                        String entryValue = finalJson.getJSONObject(dimLow) != null ? finalJson.getJSONObject(
                                dimLow).getString(NUMBER) : null;
                        if (StringUtils.isNotEmpty(entryValue)) {
                            dimValue = entryValue;
                            multimap.put(dim, dimValue);
                        }
                    }

                });
    }

    /**
     * A new template with no balance type gets the BALANCE index.
     */
    private void moreNewAdd(DynamicObject dynamicObject) {
        if (dynamicObject.get("balancetype") == null) {
            dynamicObject.set("balancetype", BalanceTypeEnum.BALANCE.getIndex());
        }
    }

    /**
     * Two effective rows overlap when both their years and their periods meet. Years meet when
     * either type is ALL or sourceIsInTarget says so; periods meet when removeAll reports shared
     * members or either set holds ALL. Example: {<=, Y5, ALL} against {=, Y3, P1}: Y5 is later and
     * the source type is <=, so years meet, and ALL makes periods meet, so an error is logged and
     * false returned.
     */
    private boolean checkRepeatEffectPeriod(List<ImportLogger.ImportLog> rowLogs,
            List<Map<String, Object>> checkUp, Map<String, Object> temp) {
        for (Map<String, Object> check : checkUp) {
            String sourceType = temp.get("type")
                    .toString();
            String targetType = check.get("type")
                    .toString();
            String sourceYear = temp.get("year")
                    .toString();
            String targetYear = check.get("year")
                    .toString();
            Set<String> sourcePeriod = (Set<String>) temp.get("period");
            Set<String> targetPeriod = (Set<String>) check.get("period");

            // 存在重复情况
            if ((("ALL".equals(sourceType) || "ALL".equals(targetType)) || sourceIsInTarget(sourceType, targetType,
                    sourceYear, targetYear)) && (sourcePeriod.removeAll(targetPeriod) || sourcePeriod.contains(
                    "ALL") || targetPeriod.contains("ALL"))) {
                String msg = ResManager.loadKDString("财年期间组合存在重复行，请检查。",
                        "EffectiveYearPeriodUtil_1",
                        FI_BCM_FORM_PLUGIN);
                rowLogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        }
        return true;
    }

    /**
     * Turns one effective row into the form compared by checkRepeatEffectPeriod: year scope 2, 3
     * and 4 become =, <= and >=, any other scope ALL, and a blank period becomes the set {ALL}.
     * Example: scope 3, year Y5, period P1 gives type <=, year Y5, periods {P1}.
     */
    private Map<String, Object> getRowMap(String yearscope, String yearNum, String period) {
        Map<String, Object> map = new HashMap<>(16);
        String type = "ALL";
        Set<String> periodSet = new HashSet<>(Collections.singletonList("ALL"));

        switch (yearscope) {
            case "2":
                type = "=";
                break;
            case "3":
                type = "<=";
                break;
            case "4":
                type = ">=";
                break;
            default:
                break;
        }

        if (StringUtils.isNotBlank(period)) {
            periodSet.clear();
            periodSet.add(period);
        }
        map.put("type", type);
        map.put("year", yearNum == null ? "" : yearNum);
        map.put("period", periodSet);
        return map;
    }

    /**
     * Decides whether two year ranges meet, comparing year numbers as strings: equal years always
     * meet; otherwise the later year meets the earlier one when the earlier range runs upward (>=)
     * or the later one runs downward (<=). Two = types with different years never meet.
     */
    private boolean sourceIsInTarget(String sourceType, String targetType, String sourceYear, String targetYear) {
        if (sourceYear.equals(targetYear)) {
            return true;
        } else if (sourceYear.compareTo(targetYear) > 0) {
            return ">=".equals(targetType) || "<=".equals(sourceType);
        } else {
            return "<=".equals(targetType) || ">=".equals(sourceType);
        }
    }

    /**
     * Loads year members from bcm_fymembertree and period members from bcm_periodmembertree for
     * the current model, leaving out shared members, and files them under the YEAR and PERIOD
     * dimension numbers; a kind with no numbers gets no entry.
     */
    private Map<String, Map<String, DynamicObject>> templateEffectPeriodFromDB(
            Set<String> templateEffectYearsNumbers, Set<String> templateEffectPeriodsNumbers) {
        Map<String, Map<String, DynamicObject>> resultMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(templateEffectYearsNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateEffectYearsNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_fymembertree",
                            getDimField("scenario"),
                            new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
            resultMap.put(DimTypesEnum.YEAR.getNumber(), maps);
        }

        if (CollectionUtils.isNotEmpty(templateEffectPeriodsNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateEffectPeriodsNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_periodmembertree",
                            getDimField("scenario"),
                            new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
            resultMap.put(DimTypesEnum.PERIOD.getNumber(), maps);
        }

        return resultMap;
    }

    /**
     * Checks the number under dimMappingField of one list row against the given member map through
     * BatchImportHelper, which logs into rowLogs; a member found is stored in dimDys under that
     * field name, keyed by its number, next to earlier members of the same field.
     */
    private void validApplyDim(List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity,
            Map<String, DynamicObject> templateScenariosFromDB, Map<String, Map<String, DynamicObject>> dimDys,
            String dimName, String dimMappingField) {
        DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs,
                dataEntity,
                dimMappingField,
                dimName,
                templateScenariosFromDB,
                dy -> {
                });
        if (dynamicObject != null) {
            Map<String, DynamicObject> dimMap = dimDys.get(dimMappingField);
            if (dimMap == null) {
                dimMap = new HashMap<>(16);
            }
            dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
            dimDys.put(dimMappingField, dimMap);
        }
    }

    /**
     * Loads the named scenario members of the current model from bcm_scenemembertree, leaving out
     * shared members; no numbers gives an empty map.
     */
    private Map<String, DynamicObject> templateScenariosFromDB(Set<String> templateScenariosNumbers) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(templateScenariosNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateScenariosNumbers);
            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_scenemembertree",
                            getDimField("scenario"),
                            new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    /**
     * Loads holding types of both categories for the model, keyed by number, underscore and
     * category, so a relation and a change type with the same number stay apart; validInvrelaType
     * looks them up with the same key.
     */
    private Map<String, DynamicObject> templateRelationTypeFromDB(Set<String> templateRelationNumbers,
            Set<String> templateChangeTypeNumbers) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(templateRelationNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateRelationNumbers)
                    .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype",
                            InvRelationTypeConstant.getSelectFields(),
                            new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy,
                            (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        if (CollectionUtils.isNotEmpty(templateChangeTypeNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateChangeTypeNumbers)
                    .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper.query("bcm_invrelatype",
                            InvRelationTypeConstant.getSelectFields(),
                            new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy,
                            (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    /**
     * For an adjustment template each rule entry's entitycomb must be 1; other templates accept
     * any value here.
     */
    private void validEntity(JSONObject data, List<ImportLogger.ImportLog> entryRowLogs, Boolean adjustment) {
        String entityComb = data.getString("entitycomb");

        //判断字段是否等于投资单位
        if (adjustment && !entityComb.equals("1")) {
            entryRowLogs.add(new ImportLogger.ImportLog(
                    ResManager.loadKDString("调整类模板，“组织”字段只能选择投资单位。",
                            "InvElimTemplatetImportPlugin_7",
                            FI_BCM_FORM_PLUGIN)));
        }
    }

    /**
     * Relation-category types must also be configured and in use for the model, with the error
     * naming the type through InvRelaTypeEnum. The resolved type's id is put into the JSON as
     * invrelatypebase, which cvtDynamicObject copies into a property of that name when the entity
     * has one.
     */
    private void validInvrelaType(Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig,
            List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity,
            Map<String, DynamicObject> templateRelationTypeFromDB) {
        String invrelatype = dataEntity.getString("invrelatypenum");
        String categorized = dataEntity.getString("categorized");

        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized) && (Objects.isNull(
                invRelaTypeConfig.get(invrelatype)) || !invRelaTypeConfig.get(invrelatype)
                .getInUse())) {
            String msg = String.format(ResManager.loadKDString("当前体系持股类型【%s】不可用。",
                    "InvElimTemplatetImportPlugin_8",
                    FI_BCM_FORM_PLUGIN), InvRelaTypeEnum.valueof(invrelatype)
                    .getDesc());
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }

        DynamicObject relationTypeDy = templateRelationTypeFromDB.get(invrelatype + "_" + categorized);
        if (Objects.isNull(relationTypeDy)) {
            String msg = String.format(ResManager.loadKDString("当前体系持股类型【%s】不存在。",
                    "InvElimTemplatetImportPlugin_15",
                    FI_BCM_FORM_PLUGIN), invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        dataEntity.put("invrelatypebase", relationTypeDy.getLong("id"));
    }

    /**
     * Returns the model's dimension numbers with dim1 to dim6 renamed to userdefine1 to
     * userdefine6 and the rest unchanged, e.g. dim3 becomes userdefine3.
     */
    private List<String> getAllDims(Long modelId) {
        List<String> allDim = DimensionServiceHelper.getDimensionNumMapped(modelId)
                .values()
                .stream()
                .map(dim -> {
                    if (StringUtils.isNotEmpty(userdefineMap2Nums.get(dim))) {
                        dim = userdefineMap2Nums.get(dim);
                    }
                    return dim;
                })
                .collect(Collectors.toList());
        return allDim;
    }

    private void validProcess(List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity) {
        // The process member is required. A row with no process object gets a logged error.
        String process = Optional.ofNullable((JSONObject) dataEntity.get(DimTypesEnum.PROCESS.getNumber()
                .toLowerCase(Locale.ENGLISH))).map(p -> p.getString(NUMBER)).orElse(null);
        if (!InvProcessEnum.getAllNumber()
                .contains(process)) {
            rowLogs.add(new ImportLogger.ImportLog(
                    ResManager.loadKDString("过程配置不在范围EJE、CCADJ、CADJ、ADJ、RAdj、ERAdj中，请检查。",
                            "InvElimTemplatetImportPlugin_4",
                            FI_BCM_FORM_PLUGIN)));
        }
    }

    /**
     * Checks the two formula fields ruleexpr and ruleexprdept of one rule entry and returns the
     * updated count of balancing-number entries for the bill. Only one side may hold a formula;
     * bn() on either side, in any letter case, is the bill's balancing number, and a second one is
     * an error. Example: a first entry with bn() raises the count to 1, and a later entry with
     * BN() is logged and leaves it at 1.
     */
    private int validRuleexpr(JSONObject data, List<ImportLogger.ImportLog> rowLogs, int index) {
        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");

        if (StringUtils.isNotEmpty(ruleexpr) && StringUtils.isNotEmpty(ruleexprdept)) {
            String msg = ResManager.loadKDString("借方和贷方不能同时设置公式。",
                    "InvElimTemplatetImportPlugin_1",
                    FI_BCM_FORM_PLUGIN);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return index;
        }
        // 最多一个平衡数
        if ((StringUtils.isNotEmpty(ruleexpr) && ruleexpr.toLowerCase(Locale.ENGLISH)
                .equals("bn()")) || (
                StringUtils.isNotEmpty(ruleexprdept) && ruleexprdept.toLowerCase(Locale.ENGLISH)
                        .equals("bn()"))) {
            // 不能大于0
            if (index > 0) {
                String msg = ResManager.loadKDString("模板平衡数最多设置一行。",
                        "InvElimTemplatetImportPlugin_2",
                        FI_BCM_FORM_PLUGIN);
                rowLogs.add(new ImportLogger.ImportLog(msg));
                return index;
            }
            // The count rises before the formula is parsed, so a bn() that then fails to parse
            // still takes the bill's one balancing number.
            index++;
        }

        if (StringUtils.isNotEmpty(ruleexpr) || StringUtils.isNotEmpty(ruleexprdept)) {
            // Only one side can be non-empty at this point, so the source is that side's text.
            String ruleexprSoruce = "";
            if (StringUtils.isNotEmpty(ruleexpr)) {
                ruleexprSoruce = ruleexpr;
            }
            if (StringUtils.isNotEmpty(ruleexprdept)) {
                ruleexprSoruce = ruleexprdept;
            }
            try {
                // 解析公式并转换为名称
                String fullFormula = FormulaServiceHelper.analyFullFormula(ruleexprSoruce, pageCache, modelId);
                String formulaName = transFormula(fullFormula);
                if (StringUtils.isNotEmpty(ruleexpr)) {
                    data.put("ruleexpr", formulaName);
                } else {
                    data.put("ruleexprdept", formulaName);
                }
                data.put("ruleexprsource", ruleexprSoruce);
            } catch (Exception e) {
                String msg = ResManager.loadKDString("公式解析问题，请检查公式。",
                        "InvElimTemplatetImportPlugin_3",
                        FI_BCM_FORM_PLUGIN);
                rowLogs.add(new ImportLogger.ImportLog(msg));
                return index;
            }
        }
        return index;
    }

    /**
     * Builds a formula's display text from the parser's full form by splitting on braces. A piece
     * without a comma is kept as it is; for a piece of two comma parts, the second part is trimmed
     * and cut from its second character to one before its untrimmed end, which removes the quotes
     * when no spaces surround it. Example: {ACC,'Cash'}+1 gives pieces empty, ACC,'Cash' and +1,
     * so Cash+1. Pieces with three or more comma parts are dropped.
     */
    public static String transFormula(String formula) {
        List<String> strLs = Lists.newArrayList();
        String[] leftStrs = formula.split("\\{");
        for (String leftStr : leftStrs) {
            String[] rightStrs = leftStr.split("\\}");
            strLs.addAll(Arrays.asList(rightStrs));
        }

        StringBuilder name = new StringBuilder();

        for (String str : strLs) {
            String[] split = str.split(",");
            if (split.length == 1) {
                name.append(split[0]);
            } else if (split.length == 2) {
                name.append(split[1].trim()
                        .substring(1, split[1].length() - 1));
            }

        }
        return name.toString();
    }

    /**
     * 查询模板分类
     */
    private Map<String, DynamicObject> templateCatalogFromDB(Set<String> templateCatalogNumbers) {
        // Loads the named template catalogs of the model from bcm_invtemplatecatalog; among rows
        // with the same number the later one wins, and no numbers gives an empty map.
        if (CollectionUtils.isNotEmpty(templateCatalogNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId)
                    .and(NUMBER, "in", templateCatalogNumbers);
            return QueryServiceHelper.query("bcm_invtemplatecatalog", getDimField("templatecatalog"),
                            new QFilter[]{qFilters})
                    .stream()
                    .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 模板分类校验
     */
    private void validTemplateCatalog(Map<String, DynamicObject> templateCatalogFromDB,
            List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys,
            JSONObject dataEntity) {
        // Each bill's templatecatalog number is checked through BatchImportHelper against the
        // preloaded catalogs; a catalog found is recorded in dimDys under templatecatalog so
        // cvtDynamicObject can set its id.
        String tplName = ResManager.loadKDString("模板分类", "InvLimListPlugin_6",
                FI_BCM_FORM_PLUGIN);
        DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, dataEntity,
                "templatecatalog", tplName, templateCatalogFromDB, dy -> {
                });
        if (dynamicObject != null) {
            Map<String, DynamicObject> dimMap = dimDys.get("templatecatalog");
            if (dimMap == null) {
                dimMap = new HashMap<>(16);
            }
            dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
            dimDys.put("templatecatalog", dimMap);
        }
    }

    private void validTemplateElimCatalog(Map<String, DynamicObject> templateElimCatalogFromDB,
            List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys,
            JSONObject dataEntity) {
        String tplName = ResManager.loadKDString("分录分类", "InvElimTemplatetImportPlugin_21",
                FI_BCM_FORM_PLUGIN);
        // The adjustment catalog is optional: it is only checked and recorded when the bill
        // carries adjustcatalog.
        JSONObject adjustcatalog = (JSONObject) dataEntity.get("adjustcatalog");
        if (Optional.ofNullable(adjustcatalog)
                .isPresent()) {
            DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, dataEntity,
                    "adjustcatalog", tplName, templateElimCatalogFromDB, dy -> {
                    });
            if (dynamicObject != null) {
                Map<String, DynamicObject> dimMap = dimDys.get("adjustcatalog");
                if (dimMap == null) {
                    dimMap = new HashMap<>(16);
                }
                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put("adjustcatalog", dimMap);
            }
        }

    }

    /**
     * Checks the given dimensions on one JSON object, a bill header or a rule entry, against the
     * preloaded members and records each member found in dimDys under its import field. The
     * display name used in messages comes from the model's user-defined dimension names for
     * userdefine fields and from DimTypesEnum otherwise.
     */
    private void validDimMember(List<String> allDim, Map<String, Map<String, DynamicObject>> dbNumberS,
            List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys,
            JSONObject data) {
        // Both lookups are read again on every call, once per bill header and once per rule entry.
        Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, false);
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);

        allDim.stream()
                .forEach(dim -> {
                    AtomicReference<String> dimName = new AtomicReference<>("");
                    final String finalDim = dim;
                    if (userdefineMap2fields.containsKey(dim)) {
                        numMapped.entrySet()
                                .stream()
                                .forEach(e -> {
                                    if (e.getValue().equals(userdefineMap2fields.get(finalDim))) {
                                        dimName.set(userName.get(e.getKey()));
                                    }
                                });
                    } else {
                        dimName.set(DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
                    }

                    // The data sort dimension is held in the datasource field, which is also the
                    // key under which dataFromDB filed its members.
                    if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                        dim = "datasource";
                    }

                    Map<String, DynamicObject> dynamicObjectMap = dbNumberS.get(dim);

                    // 维度成员校验
                    DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, data, dim, dimName.get(),
                            dynamicObjectMap, dy -> {
                                // Members of process and account may be non-leaf; every other
                                // dimension needs a leaf member.
                                if (!Arrays.asList(entityDims).contains(finalDim) && !finalDim.equals(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ROOT)) && !dy.getBoolean(("isleaf"))) {
                                    String msg = String.format(ResManager.loadKDString("维度信息【%s】不能为非明细成员。",
                                            "InvElimTemplatetImportPlugin_5",
                                            FI_BCM_FORM_PLUGIN), dimName);
                                    rowLogs.add(new ImportLogger.ImportLog(msg));
                                }
                            });

                    if (dynamicObject != null) {
                        Map<String, DynamicObject> dimMap = dimDys.get(dim);
                        if (dimMap == null) {
                            dimMap = new HashMap<>(16);
                        }
                        dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                        dimDys.put(dim, dimMap);
                    }
                });

    }

    /**
     * key方式 转换实体
     */
    private DynamicObject cvtDynamicObject(DynamicObject modelDy,
            DynamicObject dynamicObject, JSONObject data, Map<String, Map<String, DynamicObject>> dimDys) {

        // Copies one JSON object onto the entity property by property and calls itself for each
        // entry collection, so one routine fills new templates and overwrites stored ones. model
        // gets the current model id, properties with members in dimDys get the id of the member
        // the JSON names, creator and modifier set the audit fields, multilingual text is built
        // from the JSON map and trimmed, and any other property takes the JSON value when it is
        // present.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType()
                .getProperties();
        properties.stream()
                .forEach(field -> {
                    String name = field.getName();
                    if (name.equals("model")) {
                        dynamicObject.set("model", modelDy.get("id"));
                    } else if (dimDys.get(name) != null) {
                        // Only fields recorded in dimDys take this path; a number missing from
                        // that field's map leaves the property as it was.
                        Optional<Map<String, DynamicObject>> map = Optional.ofNullable(dimDys.get(name));
                        Optional<String> dataNumber = Optional.ofNullable(data.get(name))
                                .map(obj -> ((JSONObject) obj).getString(NUMBER));
                        if (map.isPresent() && dataNumber.isPresent()) {
                            DynamicObject dimMember = map.get()
                                    .get(dataNumber.get());
                            if (Objects.nonNull(dimMember)) {
                                dynamicObject.set(name, dimMember.getLong("id"));
                            }
                        }
                    } else if (name.equals("creator") || name.equals("modifier")) {
                        Date now = TimeServiceHelper.now();
                        long currUserId = RequestContext.get()
                                .getCurrUserId();
                        // Creator and creation time are set only while the entity has no id, so an
                        // update keeps the stored creator.
                        if (dynamicObject.getLong("id") == 0L) {
                            dynamicObject.set("creator", currUserId);
                            dynamicObject.set("createtime", now);
                        }
                        dynamicObject.set("modifier", currUserId);
                        dynamicObject.set("modifytime", now);
                    } else if ((field instanceof EntryProp)) {
                        DynamicObjectCollection entryDyCol = dynamicObject.getDynamicObjectCollection(name);
                        // Existing entries are cleared first, so an update replaces all entries
                        // with the imported ones; Seq numbers them from 1 in file order.
                        entryDyCol.clear();
                        JSONArray entryJsons = (JSONArray) data.get(name);
                        if (CollectionUtils.isNotEmpty(entryJsons)) {
                            for (int i = 0; i < entryJsons.size(); i++) {
                                JSONObject entryData = (JSONObject) entryJsons.get(i);
                                // 创建分录
                                DynamicObject entryDynamicObject = entryDyCol.addNew();
                                entryDynamicObject.set("Seq", i + 1);
                                // Entries share the bill's dimDys and get no model row.
                                cvtDynamicObject(null, entryDynamicObject, entryData, dimDys);
                            }
                        }
                        dynamicObject.set(name, entryDyCol);
                    } else if (field instanceof MuliLangTextProp) {
                        // The JSON value is read as a map of locale to text and stored as one
                        // trimmed string.
                        dynamicObject.set(name, LocaleString.fromMap((Map) data.get(name))
                                .toString()
                                .trim());
                    } else if (data.get(name) != null) {
                        dynamicObject.set(name, data.get(name));
                    }
                });

        return dynamicObject;
    }

    /**
     * Checks one accepted bill for duplicates within the batch and files it. A later bill with a
     * business key already seen fails, with the message pointing at the first bill's start index
     * plus one; a bill without a number goes to the new list; a numbered bill goes into the table
     * unless its number already has a row, in which case it fails the same way.
     */
    private void collectEffectiveData(EffectiveData effectiveData, ImportLogger logger,
            List<ImportBillData> importBillDataList, Map<String, EffectiveData> bizDatas,
            Table<String, String, EffectiveData> dataMap, List<EffectiveData> addNewData) {
        final String rowKey = buildRowKey(effectiveData.data);
        final String bizKey = buildBizUniKey(effectiveData.data);

        //表单唯一性校验
        if (Objects.nonNull(bizDatas.putIfAbsent(bizKey, effectiveData))) {
            // putIfAbsent keeps the first bill and returns it when the key is taken, so the later
            // bill is the one that fails.
            int startIndex = effectiveData.startIndex;
            int startIndex1 = bizDatas.get(bizKey).startIndex;
            final String msg = String.format(
                    ResManager.loadKDString("数据行与第%1$s行相同。", "InvElimTemplatetImportPlugin_12",
                            FI_BCM_FORM_PLUGIN), startIndex1 + 1);
            logger.log(startIndex, msg).fail();
            return;
        }

        // An empty number means the bill asks for a generated number in collectionData.
        if (StringUtils.isEmpty(rowKey)) {
            addNewData.add(effectiveData);
        } else {
            // 业务单据唯一性校验 单据编号不可重复
            Map<String, EffectiveData> row = dataMap.row(rowKey);
            if (row.isEmpty()) {
                dataMap.put(rowKey, bizKey, effectiveData);
            } else {
                int startIndex = effectiveData.startIndex;
                // A row of the table holds at most one bill, so the first value is the bill that
                // claimed this number.
                int startIndex1 = row.values()
                        .stream()
                        .map(v -> v.startIndex)
                        .findFirst()
                        .get();
                final String msg = String.format(
                        ResManager.loadKDString("数据行与第%1$s行编码相同。", "InvElimTemplatetImportPlugin_13",
                                FI_BCM_FORM_PLUGIN), startIndex1 + 1);
                logger.log(startIndex, msg).fail();
            }
        }
    }

    /**
     * 模型校验
     */
    private boolean checkModel(DynamicObject modelDy, List<ImportLogger.ImportLog> rowLogs, JSONObject data) {
        // Accepts a bill only when its model shownumber, or its number when shownumber is absent,
        // equals the current model's shownumber; a missing model object is its own error.
        JSONObject modelJson = data.getJSONObject("model");
        if (modelJson == null) {
            rowLogs.add(new ImportLogger.ImportLog(
                    ResManager.loadKDString("体系不能为空。",
                            "InvShareRelaImportNewPlugin_15",
                            FI_BCM_FORM_PLUGIN)));
            return false;
        }
        String shownumber = modelJson.getString("shownumber");
        if (shownumber == null) {
            shownumber = modelJson.getString(NUMBER);
        }
        if (!modelDy.getString("shownumber")
                .equals(shownumber)) {
            rowLogs.add(new ImportLogger.ImportLog(
                    ResManager.loadKDString("请确认录入体系编码为当前体系。",
                            "InvShareRelaImportNewPlugin_16",
                            FI_BCM_FORM_PLUGIN)));
            return false;
        }
        return true;
    }

    /**
     * Loads, once per dimension, the members named anywhere in the batch from that dimension's
     * member entity and returns them per import field, keyed by number; a dimension with no
     * numbers gets no entry.
     */
    private Map<String, Map<String, DynamicObject>> dataFromDB(HashMultimap multimap, List<String> allDim) {
        Map<String, Map<String, DynamicObject>> dimDatas = new HashMap<>(16);
        allDim.stream()
                .forEach(dim -> {

                    String dimLow = dim.toLowerCase(Locale.ENGLISH);
                    Set set = multimap.get(dimLow);
                    if (CollectionUtils.isNotEmpty(set)) {
                        QFilter qFilters = new QFilter(MODEL, "=", modelId)
                                .and(NUMBER, "in", set);
                        String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimLow);
                        // 排除共享成员
                        if (DataEntityUtils.isIncludeShareField(entityNum)) {
                            qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                        }
                        if (MYCOMPANY.equals(dimLow) || INTERNALCOMPANY.equals(dimLow)) {
                            // The two system-variable members of the model are added with OR, so
                            // they match even though they are outside the number filter.
                            qFilters.or(new QFilter(MODEL, "=", modelId).and(NUMBER, "in", new String[]{SystemVarsEnum.MC_INV_UNIT.getNumber(),
                                    SystemVarsEnum.MC_SUB_UNIT.getNumber()}));
                        }
                        // Accounts are limited to offset accounts that are leaves and whose
                        // storage type is not 3.
                        if ("account".equals(dimLow)) {
                            qFilters.and(QFilter.of("accountpart.isaccountoffset = ?", true));
                            qFilters.and(QFilter.of("storagetype != ?", "3"));
                            qFilters.and(QFilter.of("isleaf =?", "1"));
                        }
                        if ("audittrail".equals(dimLow)) {
                            // Audit trail members are limited to those with datasource 3.
                            qFilters.and("datasource", "=", "3");
                        }

                        Map<String, DynamicObject> dimValues = QueryServiceHelper.query(entityNum,
                                        getDimField(dimLow),
                                        new QFilter[]{qFilters})
                                .stream()
                                .collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));
                        // 数据分类维度对应datasource字段
                        if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                            // Filed under datasource, the same key validDimMember reads for the
                            // data sort dimension.
                            dimLow = "datasource";
                        }
                        dimDatas.put(dimLow, dimValues);
                    }
                });

        return dimDatas;
    }

    /**
     * 获取维度字段
     */
    public static String getDimField(String dimNum) {
        // Returns the columns read for a member query, with the number matched without regard to
        // case: entity adds currency and isindependentorg, internalcompany adds longnumber, and
        // every other number gets id, name, number and isleaf.
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return "id,name,number,currency,isindependentorg,isleaf";
            case INTERNALCOMPANY:
                return "id,name,number,longnumber,isleaf";
            default:
                return "id,name,number,isleaf";
        }
    }

    /**
     * One bill that passed every row check, holding what later stages need: the index reported
     * back in BillResult, the start row used in error messages, the entity built for a new
     * template, and the raw JSON and resolved members used to rebuild a stored template when the
     * bill turns out to be an update.
     */
    private static class EffectiveData {
        /**
         * 导入数据的索引
         */
        final int dataIndex;

        /**
         * 在导入文件中的开始行
         */
        final int startIndex;

        /**
         * Entity built for a new template; for a numbered bill its billno is the row key, and for
         * an unnumbered one collectionData sets the generated number.
         */
        final DynamicObject data;

        final Map<String, Map<String, DynamicObject>> dimdys;

        public JSONObject dataJson;

        public EffectiveData(int dataIndex, int startIndex, DynamicObject data, JSONObject dataJson,
                Map<String, Map<String, DynamicObject>> dimdys) {
            this.dataIndex = dataIndex;
            this.startIndex = startIndex;
            this.data = data;
            this.dimdys = dimdys;
            this.dataJson = dataJson;
        }
    }

}
