/*
 * Imports entries of an equity worksheet template into bcm_invsheetttplentrys for the model and
 * template selected on the parent page, in forced batches of 50000 rows. save first copies that
 * page context into instance fields, since every later step reads them. It then validates each
 * row's relation type, entry catalog, dimension members and debit or credit rule codes against
 * bulk-loaded database data, and turns valid rows into entities keyed by number and by name plus
 * model; rows without a number are set aside to get generated numbers. Existing entries with the
 * same numbers are loaded, the import type picks update, rejection or insert, and everything is
 * saved in one transaction and mapped back to import indexes. Any logged failure aborts the whole
 * batch through a business exception, and an operation log records success or failure.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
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
import org.apache.commons.lang.StringUtils;

/**
 * Keeps the page context and lookup maps of the current import in instance fields, so one instance
 * must not serve two imports with different templates at the same time.
 */
public class InvSheetTemplatetSettingImportPlugin extends BatchImportPlugin {
    /**
     * Joins the entry name and the model value into the column key of the effective-data table, so
     * a row is found by number (row key) plus this key.
     */
    public static final String SEPARATOR = "@@@";
    public static final String SHEETTEMPLATE = "sheettemplate";
    /**
     * Company dimensions whose member lookup also accepts the system-variable members in
     * dataFromDB.
     */
    public static final String MYCOMPANY = "mycompany";
    /**
     * Also selects longnumber in getDimField.
     */
    public static final String INTERNALCOMPANY = "internalcompany";

    private static Log log = LogFactory.getLog(InvSheetTemplatetSettingImportPlugin.class);
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    private static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Stays 0 until intModelAndPermMap runs; dataFromDB refuses to query while it is still 0.
     */
    private long modelId;
    DynamicObject modelDy;
    DynamicObject sheettemplate;
    String templateNumber;
    Long templateId;
    List<Long> relationTypeList;
    /**
     * Kept as text and parsed as an int in collectionData, so it must hold a plain integer; it is
     * the first sequence handed to generated numbers.
     */
    String maxEntrySeq;
    /**
     * Extension-dimension members from the template layout, keyed by number with the first
     * duplicate kept; rule codes are checked against it and converted to its ids.
     */
    Map<String, DynamicObject> dimMemberMaps;

    /**
     * These are removed from the dimension list only after the database lookup, so their members
     * are still loaded but never checked or cached per entry.
     */
    private String[] noDealDims = new String[]{"scenario", "model", "entity", "period", "year", "currency"}; // 不需要处理的维度
    /**
     * Removed from the dimension list together with noDealDims before validation.
     */
    private String[] entityDims = new String[]{"process"}; // 需要排除的维度

    private final Map<String, String> userdefineMap2Nums = new HashMap<>(); // 维度编码 dimN 对应 userdefineN
    /**
     * Exact inverse of userdefineMap2Nums; validDimMember uses it to get back from userdefineN to
     * dimN when it looks up the display name.
     */
    private final Map<String, String> userdefineMap2fields = new HashMap<>();

    {
        // An instance initializer fills both maps, so each plugin instance gets its own six dimN
        // to userdefineN pairs.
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

    /**
     * Forces batch mode, so save receives the rows in batches rather than one by one.
     */
    @Override
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * Rows per batch handed to save.
     */
    @Override
    protected int getBatchImportSize() {
        return 50000;
    }

    /**
     * Adds nothing to the parent behaviour.
     */
    @Override
    public void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
    }

    /**
     * Order matters: context, validation, lookup of existing entries, collection, save, result.
     * After each validating step a non-zero failure count throws a business exception, so nothing
     * is written once any row of the batch has failed.
     */
    @Override
    public ApiResult save(List<ImportBillData> importBillDataList, ImportLogger logger) {
        ApiResult result;
        // Rows that already failed in earlier checks reject the whole batch before any database
        // work.
        if (logger.getFailed() != 0) {
            return failedBeforeSave(importBillDataList, logger);
        }
        try {
            // Must run first, because modelId, the template fields, the relation types and
            // dimMemberMaps are all read by the steps below.
            intModelAndPermMap();
            // 获取有效数据
            Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> effectiveDataFromImport = getEffectiveData(importBillDataList,
                    logger, modelId, "bcm_invsheetttplentrys");
            // The assertion turns logged row errors into one exception, which the catch below
            // converts into a batch failure.
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            // 从数据库获取已有数据
            Map<String, DynamicObject> dataFromDB = selectDataFromDB(effectiveDataFromImport.p1);

            // 收集实际需要保存的数据
            ImportOperateType importType = ImportHelper.getImportType(ctx);
            // Duplicate or badly formed numbers and NEW imports of existing numbers are logged
            // here, so the failure check is repeated before saving.
            Set<DynamicObject> dataCollection = collectionData(effectiveDataFromImport.p1, effectiveDataFromImport.p2, dataFromDB, importType, logger);
            KDAssert.assertTrue(logger.getFailed() == 0, () -> new KDBizException(getFailMsg()));

            // 保存数据
            DynamicObject[] entryEntity = doSave(dataCollection);
            // 构造返回结果
            result = buildResult(effectiveDataFromImport.p1, entryEntity);
            // Written only after the save and the result mapping have both finished.
            logSuccess();
        } catch (KDBizException e) {
            log.error(e);
            // The exception message goes on the highest logged row; if nothing was logged,
            // orElseThrow rethrows the original exception out of save. All rows are then counted
            // as failed and the result carries no data. Other exception types, such as those
            // rethrown by doSave, are not caught here.
            int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseThrow(() -> e);
            logger.log(lastFailRow, e.getMessage()).setFailed(importBillDataList.size());
            result = new ApiResult();
            result.setSuccess(true);
            result.setData(Collections.emptyList());
            logFail();
        }
        return result;
    }

    /**
     * Loads, in two steps, the existing entries of this model and template whose number is a row
     * key of the import table: a light query gets the ids, then full entities are loaded so they
     * can be changed and saved. The map is keyed by number and keeps the first duplicate.
     */
    private Map<String, DynamicObject> selectDataFromDB(Table<String, String, EffectiveData> effectiveDataFromImport) {
        Set<String> allInvestedCompany = effectiveDataFromImport.rowKeySet();
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId).and(SHEETTEMPLATE, "=", templateId).and(NUMBER, "in", allInvestedCompany);
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_invsheetttplentrys", "id", qfBuilder.toArray());
        List<Long> ids = tpls.stream().map(tpl -> tpl.getLong("id")).collect(Collectors.toList());
        DynamicObject[] tplDys = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bcm_invsheetttplentrys"));
        return Arrays.stream(tplDys).collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v1));
    }

    /**
     * Decides per numbered row: an existing number is rejected under NEW and otherwise updated in
     * place; a new number is checked for format and length and queued for insert. Unnumbered rows
     * then get generated numbers. Under OVERRIDE only updates of existing entries are returned,
     * and new rows, numbered or not, are left out.
     */
    private Set<DynamicObject> collectionData(Table<String, String, EffectiveData> effectiveDataMap, List<EffectiveData> effectiveDataList,
                                              Map<String, DynamicObject> dataFromDB,
                                              ImportOperateType importType, ImportLogger logger) {

        Set<DynamicObject> updateSet = new HashSet<>(16); // 导入
        Set<DynamicObject> addSet = new HashSet<>(16); // 导入

        HashSet<DynamicObject> resultSet = new HashSet<>();
        // Starts from the sequence after the highest one stored for this template. Imported numbers
        // can raise it further, below.
        AtomicInteger maxSeq = new AtomicInteger(Integer.parseInt(maxEntrySeq));
        // Each row key holds one cell, because collectEffectiveData keeps only the first row for
        // each number.
        effectiveDataMap.cellSet().forEach(cell -> {
            String key = cell.getRowKey();
            EffectiveData data = cell.getValue();
            DynamicObject dyfromdb = dataFromDB != null ? dataFromDB.get(key) : null;
            if (dyfromdb != null) {
                // A NEW import never overwrites an existing entry; the row fails instead.
                if (ImportOperateType.NEW == importType) {
                    String msg = ResManager.loadKDString("数据已存在，不可新增。", "InvElimTemplatetImportPlugin_0", FI_BCM_FORM_PLUGIN);
                    logger.logAll(data.startIndex, msg).fail();
                } else {
                    // Reuses the loaded entity, so its id stays non-zero and doSave sends it to
                    // the update batch. Fields are rewritten from the imported JSON, child entries
                    // are rebuilt, the creator is kept and the rule codes are turned into layout
                    // member ids.
                    DynamicObject dynamicObject = cvtDynamicObject(dataFromDB.get(key), data.dataJson, data.dimdys, (dy, data2) -> cvtExtDimId(dimMemberMaps, (DynamicObject) dy, (JSONObject) data2));
                    updateSet.add(dynamicObject);
                }
            } else {
                String number = data.data.getString("number");
                // The length limit is only checked for numbers that pass the format rule.
                if (BCMNumberRule.checkNumber(number)) {
                    // Limits the character count to 45, as the message states.
                    if (number.length() <= 45) {
                        addSet.add(data.data);
                    } else {
                        String msg = ResManager.loadKDString("请检查导入分录编码，名称不超过45字符。", "InvSheetTemplatetSettingImportPlugin_3", FI_BCM_FORM_PLUGIN);
                        logger.logAll(data.startIndex, msg).fail();
                    }
                } else {
                    String msg = ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "InvElimTemplatetImportPlugin_14", FI_BCM_FORM_PLUGIN);
                    logger.logAll(data.startIndex, msg).fail();
                }
                // Numbers of the form template number plus exactly three digits push the sequence
                // up. For example, with template "T01" the number "T01007" raises maxSeq to at
                // least 8, while "T017" or "T01X07" are ignored.
                if (number.startsWith(templateNumber)) {
                    String substring = number.substring(templateNumber.length());
                    if (StringUtils.isNumeric(substring) && substring.length() == 3) {
                        maxSeq.set(Math.max(maxSeq.get(), Integer.parseInt(substring) + 1));
                    }
                }

            }
        });
        // Updates are returned under every import type.
        resultSet.addAll(updateSet);

        if (ImportOperateType.OVERRIDE != importType) {
            if (CollectionUtils.isNotEmpty(effectiveDataList)) {
                effectiveDataList.stream().forEach(data -> {
                    // Pads to three digits, so a sequence of 8 with template "T01" gives "T01008";
                    // from 1000 on the number gets four digits and no longer matches the
                    // three-digit rule above.
                    String number = String.format("%03d", maxSeq.get());
                    maxSeq.getAndIncrement();
                    data.data.set(NUMBER, templateNumber + number);
                    addSet.add(data.data);
                    // Registers the generated number in the same table save holds, so buildResult
                    // can map the saved entity back to its import index.
                    effectiveDataMap.put(templateNumber + number, buildBizUniKey(data.data), data);
                });
            }
            resultSet.addAll(addSet);
        }
        return resultSet;
    }

    /**
     * Builds the result for a batch that already failed before saving: no database work, success
     * flag set and no data, with failures carried only by the logger.
     */
    private ApiResult failedBeforeSave(List<ImportBillData> importBillDataList, ImportLogger logger) {
        // 导入前的数据收集的校验，已经失败
        // 需要标记行的话，使用缓存中的最后一行，兜底为 5。
        int lastFailRow = logger.getLogCache().keySet().stream().max(Integer::compareTo).orElseGet(() -> 5);
        // The failed count is the batch size plus the failures already recorded.
        logger.log(lastFailRow, getFailMsg()).setFailed(importBillDataList.size() + logger.getFailed());
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(Collections.emptyList());
        return result;
    }

    /**
     * One generic message shared by both failure checks in save and by the pre-save failure path.
     */
    private String getFailMsg() {
        return ResManager.loadKDString("校验失败，请按提示修改后重新导入。", "InvShareRelaImportNewPlugin_0", FI_BCM_FORM_PLUGIN);
    }

    /**
     * 执行保存数据
     *
     * @param data 待保存的实体
     * @return 保存成功的实体
     */
    private DynamicObject[] doSave(Set<DynamicObject> data) {
        // An id of 0 marks an entity that was built new; loaded entities keep their database id
        // and are updated.
        Set<DynamicObject> update = Sets.newHashSet();
        Set<DynamicObject> addNew = Sets.newHashSet();
        for (DynamicObject datum : data) {
            if (datum.getLong("id") == 0L) {
                addNew.add(datum);
                continue;
            }
            update.add(datum);
        }
        // Updates and inserts share one transaction; any failure marks it for rollback, so neither
        // set is kept, and the exception is rethrown to the caller.
        try (TXHandle tx = TX.required()) {
            try {
                if (!update.isEmpty()) {
                    SaveServiceHelper.save(update.toArray(new DynamicObject[0]));
                }
                if (!addNew.isEmpty()) {
                    SaveServiceHelper.save(addNew.toArray(new DynamicObject[0]));
                }
                // Returns the same objects that were passed in, and buildResult reads their ids.
                return data.toArray(new DynamicObject[0]);
            } catch (Exception e) {
                tx.markRollback();
                log.error(e);
                throw e;
            }
        }
    }

    /**
     * 构造返回结果
     *
     * @param effectiveData 有效的导入数据
     * @param entryEntity   保存后的实体数据
     * @return ApiResult
     */
    private ApiResult buildResult(Table<String, String, EffectiveData> effectiveData, DynamicObject[] entryEntity) {
        // For each saved entity, rebuilds its number and its name plus model key, finds the
        // matching cell in the import table and reports the entity id against that row's data
        // index.
        List<Map<String, Object>> billResults = new ArrayList<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            long id = dynamicObject.getLong("id");
            String rowKey = buildRowKey(dynamicObject);
            String bizkey = buildBizUniKey(dynamicObject);
            EffectiveData matched = effectiveData.row(rowKey).get(bizkey);
            BillResult billResult = new BillResult();
            billResult.setId(id);
            billResult.setIndex(matched.dataIndex); // 数据索引
            billResult.setSucess(true);
            billResults.add(billResult.toMap());
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(billResults);
        return result;
    }

    /**
     * The entry number is the row key; an empty number marks a row that still needs a generated
     * one.
     */
    private String buildRowKey(DynamicObject relation) {
        return relation.getString(NUMBER);
    }

    /**
     * Column key of the import table: name, separator, model value.
     */
    private String buildBizUniKey(DynamicObject dy) {
        return dy.getString("name") + SEPARATOR + dy.get(MODEL);
    }

    /**
     * 获取当前页面的体系、模板及相关配置
     */
    private void intModelAndPermMap() {
        // Reads the private field view of the import context by reflection, then takes the model
        // and sheettemplate values of the parent page. From the template it loads the linked
        // relation type ids, the layout extension-dimension members and the highest entry
        // sequence, which later steps depend on.
        try {
            Class<? extends ImportContext> aClass = ctx.getClass();
            Field view = aClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            IFormView parentView = formView.getParentView();
            modelDy = (DynamicObject) parentView.getModel().getValue(MODEL);
            modelId = modelDy.getLong("id");
            sheettemplate = (DynamicObject) parentView.getModel().getValue(SHEETTEMPLATE);
            templateId = sheettemplate.getLong("id");
            templateNumber = sheettemplate.getString(NUMBER);

            relationTypeList = InvSheetTemplateService.getInvSheetTempRelationType(templateId);
            DynamicObject[] tempRefExtdims = InvSheetTemplateService.getInvSheetAccLayout(templateId);
            dimMemberMaps = Arrays.stream(tempRefExtdims).collect(Collectors.toMap(k -> k.getString(NUMBER), v -> v, (v1, v2) -> v1));
            maxEntrySeq = InvSheetTemplateService.getMaxEntrySeq(modelId, templateId, templateNumber);

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("当前页面体系异常，无法导入。", "InvShareRelaImportNewPlugin_17", FI_BCM_FORM_PLUGIN));
        }
    }

    /**
     * Runs two passes over the rows. The first collects every dimension, relation type and catalog
     * number so each kind is fetched from the database in bulk; the second validates each row with
     * those maps and converts valid rows. Returns the table keyed by number and name plus model,
     * the list of rows without a number, and the map handed to collectEffectiveData.
     */
    private Tuple<Table<String, String, EffectiveData>, List<EffectiveData>, Map<String, EffectiveData>> getEffectiveData(List<ImportBillData> importBillDataList,
                                                                                                                          ImportLogger logger,
                                                                                                                          Long modelId, String entityName) {
        // Dimension numbers of the model, with custom dimensions renamed from dimN to userdefineN.
        List<String> allDim = getAllDims(modelId);

        // 预收集 bos_dimension 的数据
        final HashMultimap multimap = HashMultimap.create();
        Set<String> templateRelationNumbers = new HashSet<>(16); // 关联类型 number
        Set<String> templateChangeTypeNumbers = new HashSet<>(16); // 变动类型 number
        Set<String> templateElimCatalogNumbers = new HashSet<>(16); // 分录分类 number

        importBillDataList.stream().map(ImportBillData::getData).forEach(data -> {
            JSONArray invelimtplentry = data.getJSONArray("invelimtplentry");
            collectionDimMember(allDim, multimap, data, invelimtplentry);
            collectionRelationType(templateRelationNumbers, templateChangeTypeNumbers, data);
            // The entry catalog is optional; only rows that carry one add its number.
            Optional<String> number = Optional.ofNullable((JSONObject) data.get("adjustcatalog")).map(catalog -> catalog.getString("number"));
            if (number.isPresent()) {
                templateElimCatalogNumbers.add(number.get());
            }
        });

        // 从数据库批量捞取数据，并存入一个大的嵌套map中去
        Map<String, Map<String, DynamicObject>> dbNumbers = dataFromDB(multimap, allDim);
        // 取关联类型和变动类型
        Map<String, DynamicObject> templateRelationTypeFromDB = templateRelationTypeFromDB(templateRelationNumbers, templateChangeTypeNumbers);
        // 取分录分类
        Map<String, DynamicObject> templateElimCatalogFromDB = templateElimCatalogFromDB(templateElimCatalogNumbers);
        Table<String, String, EffectiveData> effectiveDatas = HashBasedTable.create();
        Map<String, EffectiveData> bizDatas = new HashMap<>(16);
        List<EffectiveData> addNewEffectiveDatas = new ArrayList<>(16);


        // Header-level errors of the current row. The list is reused across rows and is cleared
        // right after a failing row is logged, so errors never carry over to the next row.
        List<ImportLogger.ImportLog> rowLogs = new ArrayList<>(16);
        List<String> entityDimList = Arrays.asList(entityDims);

        // 移除不需要处理的维度
        allDim.removeAll(Arrays.asList(noDealDims));
        allDim.removeAll(entityDimList);

        // Relation type settings of the model keyed by type number, used to reject types that are
        // turned off.
        Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig = InvRelaTypeConfigUtil.getInvRelaTypeConfig(modelId);
        // Second pass: checks relation type and catalog once per row, then dimension members and
        // rule codes for each of its entries.
        importBillDataList.stream().forEach(importBillData -> {
            // 处理每一条数据
            JSONObject dataEntity = importBillData.getData();
            // 1. 校验关联类型
            validInvrelaType(invRelaTypeConfig, rowLogs, dataEntity, templateRelationTypeFromDB);
            // 1.0 收集导入数据中需要保存的维度
            Map<String, Map<String, DynamicObject>> dimDys = new HashMap<>(16);
            // 1.1 校验分录分类
            validTemplateElimCatalog(templateElimCatalogFromDB, rowLogs, dimDys, dataEntity);
            JSONArray invelimtplentry = dataEntity.getJSONArray("invelimtplentry");
            // Counts entries of this row marked as the balance line; validRuleexpr allows one per
            // row, so entries "bn" then "BN" fail on the second.
            int index = 0;
            // Offset of the entry inside the row, added to the row's start index when a later
            // entry's errors are logged on its own line.
            int logIndex = 0;
            boolean entryFailed = false;
            for (Object json : invelimtplentry) {
                JSONObject data = ((JSONObject) json);
                List<ImportLogger.ImportLog> entryRowLogs = new ArrayList<>(16);
                // 2. 校验维度数据
                validDimMember(allDim, dbNumbers, entryRowLogs, dimDys, data);
                // 3. 校验创建条件
                index = validRuleexpr(data, entryRowLogs, index, dimMemberMaps);
                // Errors of the first entry stay with the header row's errors. Later entries are
                // logged on their own line, startIndex plus offset, and fail on their own; they
                // also keep the row from being converted.
                if (!entryRowLogs.isEmpty()) {
                    if (logIndex == 0) {
                        rowLogs.addAll(entryRowLogs);
                    } else {
                        logger.logAll(importBillData.getStartIndex() + logIndex, entryRowLogs).fail();
                        entryFailed = true;
                    }
                    entryRowLogs.clear();
                }
                logIndex++;
            }
            // Only a row with no header or entry errors is converted to an entity and kept.
            if (rowLogs.isEmpty() && !entryFailed) {
                // 有效数据
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                // Builds a new entity from the JSON and the members cached in dimDys, then
                // replaces rule codes by layout member ids.
                dynamicObject = cvtDynamicObject(dynamicObject, dataEntity, dimDys,
                        (dy, data) -> cvtExtDimId(dimMemberMaps, (DynamicObject) dy, (JSONObject) data));
                // Keeps the JSON and the member cache so collectionData can apply the same
                // conversion to an existing entity if the number already exists.
                EffectiveData effectiveData = new EffectiveData(importBillData.getDataIndex(),
                        importBillData.getStartIndex(), dynamicObject, dataEntity, dimDys);
                collectEffectiveData(effectiveData, logger, bizDatas, effectiveDatas, addNewEffectiveDatas);
            } else if (!rowLogs.isEmpty()) {
                logger.logAll(importBillData.getStartIndex(), rowLogs).fail();
                rowLogs.clear();
            }
        });
        return new Tuple(effectiveDatas, addNewEffectiveDatas, bizDatas);
    }

    /**
     * Replaces the debit and credit rule codes by the id of the layout member with that code; "bn"
     * in any letter case stays as the code. For example, ruleexpr "A01" becomes the id of
     * dimMemberMaps entry "A01".
     */
    private void cvtExtDimId(Map<String, DynamicObject> dimMemberMaps, DynamicObject dy, JSONObject data) {

        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");

        if (Objects.nonNull(dimMemberMaps)) {

            if (StringUtils.isNotEmpty(ruleexpr) && !ruleexpr.toLowerCase(Locale.ENGLISH).equals("bn")) {
                dy.set("ruleexpr", dimMemberMaps.get(ruleexpr).get("id"));
            }

            if (StringUtils.isNotEmpty(ruleexprdept) && !ruleexprdept.toLowerCase(Locale.ENGLISH).equals("bn")) {
                dy.set("ruleexprdept", dimMemberMaps.get(ruleexprdept).get("id"));
            }
        }

    }

    /**
     * Sorts the row's relation type number into the relation set or the change-type set, since the
     * database lookup filters each set by its own category.
     */
    private void collectionRelationType(Set<String> templateRelationNumbers, Set<String> templateChangeTypeNumbers, JSONObject data) {
        String categorized = data.getString("categorized");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
            templateRelationNumbers.add(data.getJSONObject("relationtype").getString("number"));
        } else {
            templateChangeTypeNumbers.add(data.getJSONObject("relationtype").getString("number"));
        }
    }

    /**
     * The header value is read from the field named after the lowercase dimension and stored under
     * that name. For DATASORT, entries are read from the field datasource, but their numbers are
     * stored under the dimension name so dataFromDB finds them.
     */
    private void collectionDimMember(List<String> allDim, HashMultimap multimap, JSONObject data, JSONArray invelimtplentry) {
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            String dimValue = data.getJSONObject(dimLow) != null ? data.getJSONObject(dimLow).getString("number") : null;
            if (StringUtils.isNotEmpty(dimValue)) {
                multimap.put(dimLow, dimValue);
            }
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                dimLow = "datasource";
            }
            for (Object json : invelimtplentry) {
                JSONObject finalJson = ((JSONObject) json);
                String entryValue = finalJson.getJSONObject(dimLow) != null ? finalJson.getJSONObject(dimLow).getString("number") : null;
                if (StringUtils.isNotEmpty(entryValue)) {
                    dimValue = entryValue;
                    multimap.put(dim, dimValue);
                }
            }
        });
    }

    /**
     * 查询分录分类信息
     *
     * @param templateElimCatalogNumbers 分录分类number
     * @return 分录分类 number-dataentity
     */
    private Map<String, DynamicObject> templateElimCatalogFromDB(Set<String> templateElimCatalogNumbers) {
        // Loads all catalogs the permission filter allows for the model, not only the imported
        // numbers, keyed by number with the last duplicate kept; with no imported catalog there is
        // no query and the map is empty.
        if (CollectionUtils.isNotEmpty(templateElimCatalogNumbers)) {
            QFilter adjustCatalogFilter = AdjustCatalogUtil.getAdjustCatalogFilterWithPerm(modelId);
            return QueryServiceHelper.query("bcm_templatecatalog", "id,number", new QFilter[]{adjustCatalogFilter})
                    .stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (v1, v2) -> v2));
        }
        return Collections.emptyMap();
    }

    /**
     * Queries relation types and change types separately by number and category. The map key is
     * number, underscore, category, so the same number used in both categories yields two entries;
     * validInvrelaType builds the same key.
     */
    private Map<String, DynamicObject> templateRelationTypeFromDB(Set<String> templateRelationNumbers, Set<String> templateChangeTypeNumbers) {
        Map<String, DynamicObject> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(templateRelationNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateRelationNumbers)
                    .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper
                    .query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        if (CollectionUtils.isNotEmpty(templateChangeTypeNumbers)) {
            QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", templateChangeTypeNumbers)
                    .and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            Map<String, DynamicObject> maps = QueryServiceHelper
                    .query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), new QFilter[]{qFilters})
                    .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER) + "_" + dy.get("categorized"), dy -> dy, (v1, v2) -> v2));
            resultMap.putAll(maps);
        }
        return resultMap;
    }

    /**
     * 校验分录分类
     *
     * @param templateElimCatalogFromDB 分录分类number-dataentity
     * @param rowLogs                   预处理失败日志
     * @param dimDys                    维度成员缓存
     * @param dataEntity                待校验实体
     */
    private void validTemplateElimCatalog(Map<String, DynamicObject> templateElimCatalogFromDB,
                                          List<ImportLogger.ImportLog> rowLogs, Map<String, Map<String, DynamicObject>> dimDys,
                                          JSONObject dataEntity) {
        // Only rows with a catalog are checked; a found catalog is cached in dimDys under
        // adjustcatalog, so cvtDynamicObject sets that field to its id.
        String tplName = ResManager.loadKDString("分录分类", "InvElimTemplatetImportPlugin_21", FI_BCM_FORM_PLUGIN);
        JSONObject adjustcatalog = (JSONObject) dataEntity.get("adjustcatalog");
        if (Optional.ofNullable(adjustcatalog).isPresent()) {
            DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, dataEntity, "adjustcatalog", tplName, templateElimCatalogFromDB, dy -> {
            });
            if (dynamicObject != null) {
                Map<String, DynamicObject> dimMap = dimDys.get("adjustcatalog");
                if (dimMap == null)
                    dimMap = new HashMap<>(16);

                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put("adjustcatalog", dimMap);
            }
        }
    }

    /**
     * 模板中关联类型/变动类型校验
     *
     * @param invRelaTypeConfig          持股类型配置
     * @param rowLogs                    预处理失败日志
     * @param dataEntity                 待校验的数据
     * @param templateRelationTypeFromDB 可用的关联类型/变动类型
     */
    private void validInvrelaType(Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig,
                                  List<ImportLogger.ImportLog> rowLogs, JSONObject dataEntity,
                                  Map<String, DynamicObject> templateRelationTypeFromDB) {
        // Checks in order: a relation type turned off in the model settings, a type missing for
        // the given category, a type not linked to the template; the first hit logs one message
        // and stops. On success the relationtype JSON object is replaced by the id, which
        // cvtDynamicObject then copies.
        String invrelatype = dataEntity.getJSONObject("relationtype").getString("number");
        String categorized = dataEntity.getString("categorized");

        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized) && invRelaTypeConfig.get(invrelatype) != null && !invRelaTypeConfig.get(invrelatype).getInUse()) {
            String msg = String.format(ResManager.loadKDString("当前体系持股类型【%s】不可用。", "InvElimTemplatetImportPlugin_8", FI_BCM_FORM_PLUGIN),
                    InvRelaTypeEnum.valueof(invrelatype).getDesc());
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        DynamicObject relationTypeDy = templateRelationTypeFromDB.get(invrelatype + "_" + categorized);
        if (Objects.isNull(relationTypeDy)) {
            String msg = String.format(ResManager.loadKDString("当前体系持股类型【%s】不存在。", "InvElimTemplatetImportPlugin_15", FI_BCM_FORM_PLUGIN), invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        if (!relationTypeList.contains(relationTypeDy.getLong("id"))) {
            String msg = String.format(ResManager.loadKDString("持股类型【%s】未关联当前模板。", "InvSheetTemplatetSettingImportPlugin_2", FI_BCM_FORM_PLUGIN), invrelatype);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return;
        }
        dataEntity.put("relationtype", relationTypeDy.getLong("id"));
    }

    /**
     * 获取模型下所有维度信息
     *
     * @param modelId 模型
     * @return 维度编码列表，其中自定义维度 dimN 转为 userdefineN
     */
    private List<String> getAllDims(Long modelId) {
        // Takes the values of the model's dimension number mapping and swaps custom dimensions, so
        // "dim3" becomes "userdefine3"; other values pass through unchanged.
        List<String> allDim = DimensionServiceHelper.getDimensionNumMapped(modelId).values().stream().map(dim -> {
            if (StringUtils.isNotEmpty(userdefineMap2Nums.get(dim))) {
                dim = userdefineMap2Nums.get(dim);
            }
            return dim;
        }).collect(Collectors.toList());
        return allDim;
    }

    /**
     * 校验是否满足创建条件
     *
     * @param data                   需要校验的数据
     * @param rowLogs                创建失败日志
     * @param index                  已设置平衡数的行数
     * @param extDimMemberFromDB     拓展维成员
     * @return 校验后已设置平衡数的行数
     */
    private int validRuleexpr(JSONObject data, List<ImportLogger.ImportLog> rowLogs, int index, Map<String, DynamicObject> extDimMemberFromDB) {
        // Rules: debit and credit may not both be set; at most one entry per row may use "bn",
        // tracked through the returned count; any other code must be a layout member. For example,
        // ruleexpr "A01" with dimMemberMaps lacking "A01" logs the not-configured message and
        // leaves the count as it was.
        String ruleexpr = data.getString("ruleexpr");
        String ruleexprdept = data.getString("ruleexprdept");
        if (StringUtils.isNotEmpty(ruleexpr) && StringUtils.isNotEmpty(ruleexprdept)) {
            String msg = ResManager.loadKDString("借方贷方不能同时设置。", "InvSheetTemplatetSettingImportPlugin_1", FI_BCM_FORM_PLUGIN);
            rowLogs.add(new ImportLogger.ImportLog(msg));
            return index;
        }

        if ((StringUtils.isNotEmpty(ruleexpr) && ruleexpr.toLowerCase(Locale.ENGLISH).equals("bn"))
                || (StringUtils.isNotEmpty(ruleexprdept) && ruleexprdept.toLowerCase(Locale.ENGLISH).equals("bn"))) {
            if (index > 0) {
                String msg = ResManager.loadKDString("模板平衡数最多设置一行。", "InvElimTemplatetImportPlugin_2", FI_BCM_FORM_PLUGIN);
                rowLogs.add(new ImportLogger.ImportLog(msg));
                return index;
            }
            index++;
        }

        if (StringUtils.isNotEmpty(ruleexpr) || StringUtils.isNotEmpty(ruleexprdept)) {
            String ruleexprSoruce = "";
            // 借贷方数据校验
            if (StringUtils.isNotEmpty(ruleexpr)) {
                ruleexprSoruce = ruleexpr;
            }
            // Both codes set was rejected above, so at most one of them is filled here.
            if (StringUtils.isNotEmpty(ruleexprdept)) {
                ruleexprSoruce = ruleexprdept;
            }
            if (Objects.isNull(dimMemberMaps) || (!dimMemberMaps.containsKey(ruleexprSoruce) && !ruleexprSoruce.toLowerCase(Locale.ENGLISH).equals("bn"))) {
                String msg = String.format(ResManager.loadKDString("关联拓展维成员【%s】未在模板布局中配置", "InvElimTemplatetImportPlugin_20", FI_BCM_FORM_PLUGIN), ruleexprSoruce);
                rowLogs.add(new ImportLogger.ImportLog(msg));
            }
        }
        return index;
    }

    /**
     * 校验各个维度是否允许
     *
     * @param allDim    模型下所有维度
     * @param dbNumberS 数据库中的维度成员
     * @param rowLogs   预处理失败日志
     * @param dimDys    维度成员缓存
     * @param data      待校验实体
     */
    private void validDimMember(List<String> allDim, Map<String, Map<String, DynamicObject>> dbNumberS, List<ImportLogger.ImportLog> rowLogs,
                                Map<String, Map<String, DynamicObject>> dimDys, JSONObject data) {
        // For every dimension still in the list, finds its display name, checks the entry's member
        // number against the loaded members and caches the member found. For a custom dimension
        // the name comes from the model's mapping: "userdefine2" becomes "dim2", the mapped key
        // with value "dim2" is found, and its name is used.
        Map<String, String> userName = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(modelId, false);
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);
        allDim.stream().forEach(dim -> {
            AtomicReference<String> dimName = new AtomicReference<>("");
            String finalDim = dim;
            if (userdefineMap2fields.containsKey(dim)) {
                numMapped.entrySet().stream().forEach(e -> {
                    if (e.getValue().equals(userdefineMap2fields.get(finalDim))) {
                        dimName.set(userName.get(e.getKey()));
                    }
                });
            } else {
                dimName.set(DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
            }

            // DATASORT members are read from and cached under datasource, matching the key used by
            // dataFromDB.
            if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                dim = "datasource";
            }
            Map<String, DynamicObject> dynamicObjectMap = dbNumberS.get(dim);
            // Members other than accounts must be leaf members; a non-leaf one logs an error.
            DynamicObject dynamicObject = BatchImportHelper.doCheckNumberThenGet(rowLogs, data, dim, dimName.get(), dynamicObjectMap, dy -> {
                if (!(Arrays.asList(entityDims).contains(finalDim))
                        && !(finalDim.equals(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ROOT)))
                        && !dy.getBoolean("isleaf")) {
                    String msg = String.format(ResManager.loadKDString("维度信息【%s】不能为非明细成员。", "InvElimTemplatetImportPlugin_5", FI_BCM_FORM_PLUGIN), dimName);
                    rowLogs.add(new ImportLogger.ImportLog(msg));
                }
            });
            // dimDys lives for one whole row, so members of all its entries gather under each
            // dimension key, keyed by member number.
            if (dynamicObject != null) {
                Map<String, DynamicObject> dimMap = dimDys.get(dim);
                if (dimMap == null)
                    dimMap = new HashMap<>(16);
                dimMap.put(dynamicObject.getString(NUMBER), dynamicObject);
                dimDys.put(dim, dimMap);
            }
        });
    }

    /**
     * 校验后的JSON转实体对象
     *
     * @param dynamicObject 基础动态实体
     * @param data          待校验实体
     * @param dimDys        维度成员缓存
     * @param otherCvt      额外的转换处理
     * @return 可用的实体
     */
    private DynamicObject cvtDynamicObject(DynamicObject dynamicObject, JSONObject data, Map<String, Map<String, DynamicObject>> dimDys, BiConsumer<Object, Object> otherCvt) {
        // Sets every property of the entity from the page context, the member cache or the JSON.
        // Model and template come from the page, cached dimensions become member ids, creator
        // fields are set only on new entities, child entries are cleared and rebuilt recursively
        // with a 1-based Seq, and other non-null JSON values are copied. otherCvt then runs on
        // this entity and on each child.
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        properties.stream().forEach(field -> {
            String name = field.getName();
            if (name.equals(MODEL)) {
                dynamicObject.set(MODEL, modelDy.getLong("id"));
            } else if (name.equals(SHEETTEMPLATE)) {
                dynamicObject.set(SHEETTEMPLATE, sheettemplate.getLong("id"));
            } else if (dimDys.get(name) != null) {
                // Looks up the JSON's member number in the cache for this field; for example
                // account {"number":"1001"} becomes the id cached under account and "1001".
                dynamicObject.set(name, dimDys.get(name).get(((JSONObject) data.get(name)).getString(NUMBER)).get("id"));
            } else if (name.equals("creator") || name.equals("modifier")) {
                Date now = TimeServiceHelper.now();
                long currUserId = RequestContext.get().getCurrUserId();
                // Only an entity still without an id gets creator and creation time; modifier and
                // modify time are set every time.
                if (dynamicObject.getLong("id") == 0L) {
                    dynamicObject.set("creator", currUserId);
                    dynamicObject.set("createtime", now);
                }
                dynamicObject.set("modifier", currUserId);
                dynamicObject.set("modifytime", now);
            } else if (field instanceof EntryProp) {
                DynamicObjectCollection entryDyCol = dynamicObject.getDynamicObjectCollection(name);
                entryDyCol.clear();
                JSONArray entryJsons = (JSONArray) data.get(name);
                if (CollectionUtils.isNotEmpty(entryJsons)) {
                    for (int i = 0; i < entryJsons.size(); i++) {
                        JSONObject entryData = (JSONObject) entryJsons.get(i);
                        DynamicObject entryDynamicObject = entryDyCol.addNew();
                        entryDynamicObject.set("Seq", i + 1);
                        cvtDynamicObject(entryDynamicObject, entryData, dimDys, otherCvt);
                    }
                }
                dynamicObject.set(name, entryDyCol);
            } else if (field instanceof MuliLangTextProp) {
                Object map = data.get(name);
                if (Objects.nonNull(map)) {
                    dynamicObject.set(name, map);
                }
            } else if (data.get(name) != null) {
                dynamicObject.set(name, data.get(name));
            }
        });

        if (Objects.nonNull(otherCvt)) {
            otherCvt.accept(dynamicObject, data);
        }
        return dynamicObject;
    }

    /**
     * 收集有效数据
     *
     * @param effectiveData 处理后的数据
     * @param logger        导入日志
     * @param bizDatas      以业务键为 key 的有效数据
     * @param dataMap       以 number 为 key 的有效数据
     * @param addNewData    没有number的有效数据
     */
    private void collectEffectiveData(EffectiveData effectiveData, ImportLogger logger, Map<String, EffectiveData> bizDatas,
                                      Table<String, String, EffectiveData> dataMap, List<EffectiveData> addNewData) {

        // Rows without a number go to the generation list. The first row with a given number is
        // kept; a later one fails with a message naming the first row's start index plus one, so a
        // first row at index 4 is reported as row 5.
        String rowKey = buildRowKey(effectiveData.data);
        String bizKey = buildBizUniKey(effectiveData.data);
        if (StringUtils.isEmpty(rowKey)) {
            addNewData.add(effectiveData);
            return;
        }
        Map<String, EffectiveData> row = dataMap.row(rowKey);
        if (row.isEmpty()) {
            dataMap.put(rowKey, bizKey, effectiveData);
        } else {
            int startIndex = effectiveData.startIndex;
            int startIndex1 = row.values().stream().map(v -> v.startIndex).findFirst().get();
            String msg = String.format(ResManager.loadKDString("数据行与第%1$s行编码相同。", "InvElimTemplatetImportPlugin_13", FI_BCM_FORM_PLUGIN), (startIndex1 + 1));
            logger.log(startIndex, msg).fail();
        }

    }

    /**
     * 从数据库捞取维度信息
     *
     * @param multimap 收集所有需要从数据库查询的维度信息
     * @param allDim   所有模型下的维度
     * @return 维度信息缓存 key为 维度number value为DynamicObject信息
     */
    private Map<String, Map<String, DynamicObject>> dataFromDB(HashMultimap multimap, List<String> allDim) {
        // Per dimension with collected numbers, queries that dimension's member entity for the
        // model and those numbers, then adds the filters for that dimension. Results are keyed by
        // member number with the last duplicate kept, and stored under the lowercase dimension
        // name, or datasource for DATASORT.
        KDAssert.assertFalse(modelId == 0L, () -> new KDBizException(ResManager.loadKDString("当前页面体系异常，无法导入。", "InvShareRelaImportNewPlugin_17", FI_BCM_FORM_PLUGIN)));
        Map<String, Map<String, DynamicObject>> dimDatas = new HashMap<>(16);
        allDim.stream().forEach(dim -> {
            String dimLow = dim.toLowerCase(Locale.ENGLISH);
            Set set = multimap.get(dimLow);
            if (CollectionUtils.isNotEmpty(set)) {
                QFilter qFilters = new QFilter(MODEL, "=", modelId).and(NUMBER, "in", set);
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimLow);
                // For member entities with a storage type field, shared members are left out.
                if (DataEntityUtils.isIncludeShareField(entityNum)) {
                    qFilters.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                // Company dimensions also accept the system variable members. The OR is added
                // after the other conditions and carries its own model condition.
                if (MYCOMPANY.equals(dimLow) || INTERNALCOMPANY.equals(dimLow)) {
                    qFilters.or(new QFilter(MODEL, "=", modelId).and(NUMBER, "in", new String[]{SystemVarsEnum.MC_INV_UNIT.getNumber(), SystemVarsEnum.MC_SUB_UNIT.getNumber()}));
                }
                // Account members must be offset accounts and leaf members, and are limited
                // further by storage type.
                if ("account".equals(dimLow)) {
                    qFilters.and(QFilter.of("accountpart.isaccountoffset = ?", true));
                    qFilters.and(QFilter.of("storagetype != ?", "3"));
                    qFilters.and(QFilter.of("isleaf =?", "1"));
                }
                if ("audittrail".equals(dimLow)) {
                    qFilters.and("datasource", "=", "3");
                }
                Map<String, DynamicObject> dimValues = QueryServiceHelper.query(entityNum, getDimField(dimLow), new QFilter[]{qFilters})
                        .stream().collect(Collectors.toMap(dy -> dy.getString(NUMBER), dy -> dy, (v1, v2) -> v2));

                if (dim.equals(DimTypesEnum.DATASORT.getNumber().toLowerCase(Locale.ROOT))) {
                    dimLow = "datasource";
                }
                dimDatas.put(dimLow, dimValues);
            }
        });
        return dimDatas;
    }

    /**
     * Fields selected for a dimension: entity adds currency and the independent-organisation flag,
     * internal company adds longnumber, all others get id, name, number and isleaf.
     */
    public static String getDimField(String dimNum) {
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
     * 导入的有效数据，后续保存到数据库
     */
    private static class EffectiveData {
        /**
         * Index reported back to the import framework in buildResult.
         */
        final int dataIndex;
        /**
         * Row used for log messages and duplicate reports.
         */
        final int startIndex;
        /**
         * Entity built from the row; a generated number is written into it for unnumbered rows.
         */
        final DynamicObject data;
        /**
         * Members cached while validating the row, reused when an existing entity is updated.
         */
        final Map<String, Map<String, DynamicObject>> dimdys;
        /**
         * Raw row JSON after validation, with relationtype already replaced by its id.
         */
        public JSONObject dataJson;

        public EffectiveData(int dataIndex, int startIndex, DynamicObject data, JSONObject dataJson, Map<String, Map<String, DynamicObject>> dimdys) {
            this.dataIndex = dataIndex;
            this.startIndex = startIndex;
            this.data = data;
            this.dimdys = dimdys;
            this.dataJson = dataJson;
        }
    }

    /**
     * 记录成功操作日志
     */
    private void logSuccess() {
        // Column text for the operation log: the template number followed by the localised word
        // for template.
        String f7Msg = String.format(ResManager.loadKDString("%1$s模板", "InvSheetTemplatetSettingImportPlugin_7", FI_BCM_FORM_PLUGIN), templateNumber);
        String desc = String.format(ResManager.loadKDString("导入权益底稿模板分录成功。", "InvSheetTemplatetSettingImportPlugin_6", FI_BCM_FORM_PLUGIN));
        writeOperationLog(f7Msg, desc);
    }

    /**
     * 记录失败操作日志
     */
    private void logFail() {
        // Same column text as logSuccess, with the failure description.
        String f7Msg = String.format(ResManager.loadKDString("%1$s模板", "InvSheetTemplatetSettingImportPlugin_7", FI_BCM_FORM_PLUGIN), templateNumber);
        String desc = ResManager.loadKDString("导入权益底稿模板分录失败。", "InvSheetTemplatetSettingImportPlugin_5", FI_BCM_FORM_PLUGIN);
        writeOperationLog(f7Msg, desc);
    }

    /**
     * 记录操作日志
     *
     * @param f7Msg   列表操作列信息
     * @param msgDesc 日志描述
     */
    public void writeOperationLog(String f7Msg, String msgDesc) {
        // Writes one operation log for bcm_invsheetttplentrys; the model id is null when the page
        // context was never read.
        String opName = ResManager.loadKDString("导入", "InvSheetTemplatetSettingImportPlugin_4", FI_BCM_FORM_PLUGIN);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        final AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, f7Msg + msgDesc, modelDy == null ? null : (Long) modelDy.getPkValue(), "bcm_invsheetttplentrys");
        logService.addLog(logInfo);
    }
}
