/*
 * Imports enumeration values for one enum item of a consolidation model as a batch import plugin,
 * with the whole run held under a model lock. beforeImport loads the model and enum item once,
 * registers them in ImportContextHolder and preloads EnumValueDBCache, which afterImport clears.
 * filterFromLeftRowDatas decides which rows go into each batch so that a child waits while its
 * parent row is still pending. For each batch, save attaches ids according to the import type,
 * validates, drops failed rows, then inserts or overrides the rest in their own transaction. After
 * that it refreshes the cache, rebuilds leaf flags and long numbers, and maps per-row results back
 * for the frontend.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelLockHelper;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.dimension.batchimp.bos.BcmBatchImportPlugin;
import kd.fi.bcm.formplugin.dimension.batchimp.event.FailLogSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportEventHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportFinishEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportBillIndexWrap;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;
import kd.fi.bcm.formplugin.util.EnumUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 枚举维度
 */
public class DimensionEnumNewImport extends BcmBatchImportPlugin {

    /**
     * Watch logger shared by all instances; every message is prefixed through genLogPrefix.
     */
    protected static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DimensionEnumNewImport.class);
    /**
     * Model and its id are filled lazily by initImportContext and then reused by every batch;
     * modelId stays 0 until then.
     */
    protected volatile DynamicObject model = null;
    protected volatile long modelId = 0L;

    /**
     * Id of the enum item being imported into, set in initImportContext and stamped on every
     * finish event.
     */
    protected long enumItemId = 0L;

    protected volatile DynamicObject enumItem = null;

    protected String appId;

    protected boolean isCM;

    protected boolean isRpt;
    /**
     * Batch number written into each log prefix.
     */
    private int curBatch = 0;

    /**
     * Option key whose value is read as a String and parsed into the enum item id in
     * getCurrentEnumItem.
     */
    protected static final String enum_item_Id = "enumitemId";

    protected Map<String, String> num2Name = new HashMap<>(16);
    protected List<String> numbers = new ArrayList<>(10);
    protected List<String> enumValueList = new ArrayList<>(10);
    /**
     * Rebuilt on each initImportContext call with a single EnumNewValueValidator; validateBillData
     * runs them in list order.
     */
    private List<IDimensionImportValidator> validators;

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // The app id is kept so the CM and RPT flags can be compared against the application type
        // numbers.
        super.setContext(rc, ctx, startArgs);
        this.appId = ctx.getAppId();
        this.isCM = ApplicationTypeEnum.CM.appnum.equals(appId);
        this.isRpt = ApplicationTypeEnum.RPT.appnum.equals(appId);
        return this;
    }

    @Override
    protected int getBatchImportSize() {
        // Each batch handed to save holds at most 10000 rows.
        return 10000;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        return new DefaultOperate();
    }


    @Override
    protected void importData() {
        // The model id option is read through toString here, so both Long and String option values
        // parse; getCurrentModel instead casts it to Long.
        Long modelId = Long.parseLong(ctx.getOption().get("BcmModelId").toString());
        // Runs the real import only when the model lock for the enum value entity is obtained
        // within 10 ms; otherwise the lock helper reports the localized busy message naming the
        // current user.
        ModelLockHelper.executeWithModelLock(modelId, "bcm_enumvalue_new", 10, TimeUnit.MILLISECONDS, String.format(ResManager.loadKDString("“%s”正在执行数据导入，请稍后再试。", "BcmBatchImportPlugin_4", "fi-bcm-formplugin", new Object[0]), RequestContext.get().getUserName()), () -> {
            _importData();
            return null;
        });
    }


    @Override
    public void beforeImport() {
        // Times only the context initialisation for the log line.
        long tick = System.currentTimeMillis();
        initImportContext();
        LOG.info(genLogPrefix("init.beforeImport") + String.format(" cost time: %s", System.currentTimeMillis() - tick));
    }

    //初始化一些导入需要的上下文
    protected void initImportContext() {
        if (Objects.isNull(model)) {
            model = getCurrentModel();
            if (Objects.isNull(model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst());
            }
            this.modelId = model.getLong("id");
        }
        if (Objects.isNull(enumItem)) {
            enumItem = getCurrentEnumItem();
            if (Objects.isNull(enumItem)) {
                throw new KDBizException(ImportMsgUtils.noEnumItemValid());
            }
            enumItemId = enumItem.getLong("id");
        }
        DimensionImportContext context = new DimensionImportContext(model, enumItem, "bcm_enumvalue_new", ImportHelper.getImportType(this.ctx), appId, false, null, null);
        ImportContextHolder.setImportContext(context);

        //validators init
        validators = new ArrayList<>(16);
        validators.add(new EnumNewValueValidator());
        //db cache init
        EnumValueDBCache.getDBBatchCacheOfEnumValues(modelId, enumItemId);

    }

    /**
     * Clears the enum value cache after the base class finishes, so the next import starts from
     * fresh database data.
     */
    @Override
    protected void afterImport() {
        super.afterImport();
        EnumValueDBCache.clearDbCache();
    }

    //处理没有命中 db 数据补充 bill Id 字段
    protected void beforeValidation(List<ImportBillData> importedBills) {
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        switch (importType) {
            case NEW:
                updateWithNewId(importedBills);
                break;
            case OVERRIDE:
                updateWithExistId(importedBills, false);
                break;
            case OVERRIDENEW:
                updateWithExistId(importedBills, true);
                break;
            default:
                break;
        }
    }

    /**
     * A row is matched by number first and only then by enum value. For example, number "A" not
     * cached but enum value "X" cached attaches X's id and record. The attached record is what the
     * override path later updates.
     */
    private void updateWithExistId(List<ImportBillData> existBills, boolean isOverrideNew) {
        if (!CollectionUtils.isEmpty(existBills)) {
            Map<String, DynamicObject> name2Enum = EnumValueDBCache.getName2Enum();
            Map<String, DynamicObject> num2Enum = EnumValueDBCache.getNum2Enum();
            existBills.forEach(x -> {
                JSONObject data = x.getData();
                String enumvalue = data.getString("enumvalue");
                String number = data.getString("number");
                if (num2Enum.containsKey(number)) {
                    DynamicObject enumDy = num2Enum.get(number);
                    RowDataExtUtil.addId(x, enumDy.getLong("id"));
                    RowDataExtUtil.addExistingRecord(x, enumDy);
                } else {
                    if (name2Enum.containsKey(enumvalue)) {
                        DynamicObject enumDy = name2Enum.get(enumvalue);
                        RowDataExtUtil.addId(x, enumDy.getLong("id"));
                        RowDataExtUtil.addExistingRecord(x, enumDy);
                    } else if (isOverrideNew) {
                        RowDataExtUtil.addId(x, DBServiceHelper.genGlobalLongId());
                    } else {
                        // Under plain OVERRIDE an unmatched row keeps id 0; overrideEnumValueBatch
                        // then reports it as a number that does not exist.
                        RowDataExtUtil.addId(x, 0L);
                    }
                }
            });
        }
    }

    @Override
    protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {

        // Pending numbers are collected once, before any row is moved, so a row whose parent is
        // also pending stays behind even if the parent joins this batch. For example, with A (no
        // parent) and B (parent A), A moves now and B waits for the next call.
        List<String> existEnumNums = new ArrayList<>(leftRowdatas.size());
        anaDependencyResolverOfEnum(leftRowdatas, existEnumNums);
        Iterator<ImportBillData> leftRowdataIter = leftRowdatas.iterator();
        while (leftRowdataIter.hasNext()) {
            ImportBillData billdata = leftRowdataIter.next();
            if (!checkBillIsDependPrevious(billdata, existEnumNums)) {
                rowdatas.add(billdata);
                leftRowdataIter.remove();
            }
        }
        // If every remaining row depends on another pending row, as in a cycle where A's parent is
        // B and B's parent is A, the first one is forced in so each call still moves at least one
        // row.
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }

    }

    /**
     * 收集待处理枚举值的编码，用于判断父子依赖
     *
     * @param leftRowdatas 待处理枚举数据
     * @param existEnumNums 已枚举数据编码
     */
    private void anaDependencyResolverOfEnum(List<ImportBillData> leftRowdatas,List<String> existEnumNums) {
        // Keeps each distinct number once, in first-seen order, so that checkBillIsDependPrevious
        // can test parent membership.
        leftRowdatas.stream().forEach(x ->{
            String memNumber = x.getData().getString("number");
            if(!existEnumNums.contains(memNumber)){
                existEnumNums.add(memNumber);
            }
        });
    }

    //导入逻辑跑起, 失败的数据从前端数据源中移除
    @Override
    protected ApiResult save(List<ImportBillData> rowData, ImportLogger logger) {

        long tick = System.currentTimeMillis();
        // The logger is handed to the fail-log subscriber before any finish event is sent in this
        // batch.
        FailLogSubscriber.importLogger.set(logger);
        //before validation
        beforeValidation(rowData);
        LOG.info(genLogPrefix("save.beforeValid") + String.format("batch size: %s, cost time: %s", rowData.size(), System.currentTimeMillis() - tick));
        //validate data
        tick = System.currentTimeMillis();
        // Yields one result per row in rowData order; the loop below relies on that alignment by
        // position.
        List<Optional<String>> allValidateResults = validateBatchBills(rowData);
        LOG.info(genLogPrefix("save.valid") + String.format("batch size: %s, cost time: %s", rowData.size(), System.currentTimeMillis() - tick));
        List<BillResult> savedBillResults = new ArrayList<>(rowData.size());
        List<ImportBillData> validatedBillData = new ArrayList<>(rowData.size());
        //finish valid ones
        Iterator<ImportBillData> iterator = rowData.iterator();
        int index = 0;
        // validIndex numbers only the surviving rows, so savedBillResults[i] lines up with
        // resultEntries[i] once saveBatch has sorted its entries by list index.
        int validIndex = 0;
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            Optional<String> validMsg = allValidateResults.get(index);
            if (validMsg.isPresent()) {
                logger.log(Integer.valueOf(data.getStartIndex()), validMsg.get()).fail();
                // Failed rows are removed from the caller's list as well as logged at their start
                // index.
                iterator.remove();
                //valid fail event
                ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(ImportFinishEvent.ImportStatus.FAIL, modelId, enumItemId, data.getData().getString("number")));
            } else {
                validatedBillData.add(data);
                //generate valid bill result
                BillResult result = new BillResult();
                result.setIndex(validIndex++);
                result.setNumber(data.getData().getString("number"));
                result.setSucess(true);
                result.setData(data.getData());
                savedBillResults.add(result);
            }
            index++;
        }

        //process and save data
        long aTick = System.currentTimeMillis();
        List<ImportResultEntry> resultEntries = new ArrayList<>(validatedBillData.size());
        if (!validatedBillData.isEmpty()) {
            // When nothing passes validation both lists stay empty, and the size check below still
            // holds with 0 on each side.
            resultEntries = saveBatch(validatedBillData);
            for (int i = 0; i < resultEntries.size(); i++) {
                if (resultEntries.get(i).isErr()) {
                    savedBillResults.get(i).setSucess(false);
                    savedBillResults.get(i).setMessage(resultEntries.get(i).getErrMsg());
                }
                //finish persist event
                ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(resultEntries.get(i).isErr() ? ImportFinishEvent.ImportStatus.FAIL : ImportFinishEvent.ImportStatus.SUCCESS, modelId, enumItemId, savedBillResults.get(i).getNumber()));
            }
        }
        LOG.info(genLogPrefix("save.save") + String.format("batch size: %s, cost time: %s", rowData.size(), System.currentTimeMillis() - aTick));
        // A mismatch would make the by-position error copying above attach messages to the wrong
        // rows, so the batch stops here.
        if (savedBillResults.size() != resultEntries.size()) {
            throw new IllegalStateException("the count of saved result not equals the process count");
        }

        //after save, rebuild isleaf and long number of enum values
        afterSaveBatch();

        //convert to return of frontend
        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> apiResultData = new ArrayList<>(savedBillResults.size());
        for (int i = 0; i < savedBillResults.size(); i++) {
            // One failing row marks the whole ApiResult unsuccessful, while each row keeps its own
            // message in the data.
            if (resultEntries.get(i).isErr()) {
                apiResult.setSuccess(false);
            }
            apiResultData.add(savedBillResults.get(i).toMap());
        }
        apiResult.setData(apiResultData);
        LOG.info(genLogPrefix("save.total") + String.format("batch size: %s, cost time: %s", rowData.size(), System.currentTimeMillis() - tick));
        return apiResult;
    }

    /**
     * Overridable hook that recomputes leaf flags and long numbers for all values of the enum
     * item, not just the saved ones.
     */
    protected void afterSaveBatch() {
        EnumUtils.buildIsLeafAndLnumberAllEnumValue(modelId, enumItemId);
    }

    /**
     * For OVERRIDENEW, rows are first overridden; those left without an existing record are
     * re-wrapped with their original list index and inserted using the id given in
     * beforeValidation. Any exception from either path marks every row in the batch as failed with
     * that exception.
     */
    private List<ImportResultEntry> saveBatch(List<ImportBillData> billDataList) {

        long sTick = System.currentTimeMillis();
        List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
        List<ImportBillIndexWrap> billWraps = ImportBillIndexWrap.buildWrapList(billDataList);
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        try {
            if (ImportOperateType.NEW == importType) {
                resultEntries = insertNewBatch(billWraps);
            } else if (ImportOperateType.OVERRIDE == importType) {
                resultEntries = overrideBatch(billWraps);
            } else if (ImportOperateType.OVERRIDENEW == importType) {
                List<ImportResultEntry> rawOverrideResults = overrideBatch(billWraps);
                // This lookup assumes a wrap's list index is its position in billDataList.
                List<ImportBillIndexWrap> failedOverrideBillWraps = rawOverrideResults.stream().filter(ImportResultEntry::isErr).map(x -> new ImportBillIndexWrap(billDataList.get(x.getIndex()), x.getIndex())).collect(Collectors.toList());
                List<ImportResultEntry> insertResults = insertNewBatch(failedOverrideBillWraps);
                resultEntries.addAll(rawOverrideResults.stream().filter(x -> !x.isErr()).collect(Collectors.toList()));
                resultEntries.addAll(insertResults);
            }
        } catch (Exception e) {
            LOG.error("enum_import_submit allfailed:" + e.getMessage(), e);
            resultEntries = billWraps.stream().map(x -> ImportResultEntry.error(e, x.getListIndex())).collect(Collectors.toList());
        }

        //reorder result
        resultEntries.sort(Comparator.comparingInt(ImportResultEntry::getIndex));
        LOG.info(genLogPrefix("saveBatch.operate") + String.format(" batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - sTick));
        //add cache for entries which finishes validation and persist
        resultEntries.forEach(x -> {
            if (x.getImportedMemTreeDy().isPresent()) {
                DynamicObject persistentEnumTreeDy = x.getImportedMemTreeDy().get();
                // The cache key combines the concrete class's simple name with the number. For
                // example, number "A01" gives "DimensionEnumNewImport checkEnumNumber
                // bcm_enumvalue_new number A01".
                LocalCacheHelper.put(this.getClass().getSimpleName() + " checkEnumNumber " + "bcm_enumvalue_new" + " number " + persistentEnumTreeDy.getString("number"), x);
            }
        });
        return resultEntries;
    }

    /**
     * Copies the entries into a new list, because overrideEnumValueBatch can return an immutable
     * empty list.
     */
    private List<ImportResultEntry> overrideBatch(List<ImportBillIndexWrap> billDataList) {
        List<ImportResultEntry> importEnumEntries = overrideEnumValueBatch(billDataList);
        List<ImportResultEntry> allEntries = new ArrayList<>(billDataList.size());
        allEntries.addAll(importEnumEntries);
        return allEntries;
    }

    /**
     * Only rows with an existing record are saved, all in one new transaction. A save error rolls
     * it back and is rethrown as KDBizException, which saveBatch turns into a batch-wide failure.
     * The cache is updated only after the transaction has closed.
     */
    private List<ImportResultEntry> overrideEnumValueBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }
        long tick = System.currentTimeMillis();
        List<OverrideResultEntry> rawOverrideEntries = handleAssembleOverrideEnumEntity(billDataList);
        LOG.info(genLogPrefix("override.packData") + String.format("batchSize: %s, cost time: %s", rawOverrideEntries.size(), System.currentTimeMillis() - tick));
        List<OverrideResultEntry> needOverrideEntries = rawOverrideEntries.stream().filter(OverrideResultEntry::isNeedOverride).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needOverrideEntries)) {
            try (TXHandle tx = TX.requiresNew("overrideNonShareEnumBatch")) {
                try {
                    List<DynamicObject> overrideDys = needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList());
                    SaveServiceHelper.save(overrideDys.toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    LOG.error("enum_import_submit rollback, error:" + e.getMessage(), e);
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }

            long upCacheTick = System.currentTimeMillis();
            EnumValueDBCache.updateDBBatchCacheOfEnumValues(needOverrideEntries.stream().map(OverrideResultEntry::getOverridDy).collect(Collectors.toList()));
            LOG.info(genLogPrefix("override.enum.updateCache") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), System.currentTimeMillis() - upCacheTick));
        }
        // Returns one entry per input row, keeping each row's list index.
        List<ImportResultEntry> importEntries = new ArrayList<>(rawOverrideEntries.size());
        for (OverrideResultEntry entry : rawOverrideEntries) {
            if (entry.isNeedOverride()) {
                //there is existing for the same number and name
                DynamicObject overrideDy = entry.getOverridDy();
                importEntries.add(ImportResultEntry.success(overrideDy.getLong("id"), overrideDy, entry.getBillWrap().getListIndex()));
            } else {
                //not existing for the same number and name
                importEntries.add(ImportResultEntry.error(ImportMsgUtils.currentNumberNotExists(), entry.getBillWrap().getListIndex()));
            }
        }
        return importEntries;
    }

    //assemble override entities from the existing records, rows without one are skipped
    private List<OverrideResultEntry> handleAssembleOverrideEnumEntity(List<ImportBillIndexWrap> billDataList) {
        List<OverrideResultEntry> rawOverrideEntries = new ArrayList<>(billDataList.size());

        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Optional<DynamicObject> existRecordDy = RowDataExtUtil.getExistingRecord(billIndexWrap.getBill());
            if (existRecordDy.isPresent()) {
                // The unmodified copy is taken before assemEnumTree writes the imported values
                // into the existing object in place.
                DynamicObject existRecordBak = (DynamicObject) OrmUtils.clone(existRecordDy.get(), existRecordDy.get().getDataEntityType(), false, false);
                //For override, append the new data in existing
                assemEnumTree(billIndexWrap.getBill(), existRecordDy.get());
                rawOverrideEntries.add(new OverrideResultEntry(billIndexWrap, "", "", existRecordBak, existRecordDy.get(), true));
            } else {
                rawOverrideEntries.add(OverrideResultEntry.isSkip(billIndexWrap));
            }
        }
        return rawOverrideEntries;
    }

    private List<ImportResultEntry> insertNewBatch(List<ImportBillIndexWrap> billDataList) {

        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.emptyList();
        }
        long packDataTick = System.currentTimeMillis();
        // Each row gets a fresh entity, so rows with an existing record are not expected on this
        // path.
        List<PersistEntryEnum> persistEntries = handleAssembleNewEnumEntity(billDataList);

        // Sorting by list index gives new values their display sequence in file order.
        persistEntries.sort(Comparator.comparingInt(o -> o.getBillWrap().getListIndex()));
        int rootIndex = -1;
        for (PersistEntryEnum persistEntry : persistEntries) {
            //set dseq
            ImportBillData bill = persistEntry.getBillWrap().getBill();
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);

            if (!existingDy.isPresent()) {
                Optional<DynamicObject> parentOp = RowDataExtUtil.getParent(bill);
                if (parentOp.isPresent()) {
                    DynamicObject parent = parentOp.get();
                    long parentId = parent.getLong("id");
                    // A child takes the next sequence number for its parent from EnumUtils, which
                    // also advances that counter.
                    persistEntry.getEnumValueDy().set("dseq", EnumUtils.getAndIncreDseqOfEnum(parentId));
                } else {
                    // The first root value takes the largest cached dseq under parent 0 plus one.
                    // For example, cached {1, 3, 2} gives 4. An empty set starts from 1 and gives 2.
                    // Each further root value in this batch takes the next number.
                    if (rootIndex < 0) {
                        LinkedHashSet<Integer> enumValues = EnumValueDBCache.getpId2Dseqs().get(0L);
                        rootIndex = CollectionUtils.isEmpty(enumValues) ? 1 : enumValues.stream()
                                .sorted()
                                .collect(Collectors.toList()).get(enumValues.size() - 1);
                    }
                    persistEntry.getEnumValueDy().set("dseq", new AtomicInteger(++rootIndex));
                }
            }
        }

        LOG.info(genLogPrefix("insert.packData") + String.format("batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - packDataTick));

        // All new values of the batch are saved in one new transaction; any failure rolls back the
        // whole batch and surfaces as KDBizException.
        try (TXHandle tx = TX.requiresNew("insertNewBatch")) {
            try {
                SaveServiceHelper.save(persistEntries.stream().map(x -> x.getEnumValueDy()).collect(Collectors.toList()).toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                LOG.error("enum_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        //将新增的枚举值更新到数据库缓存
        long tick = System.currentTimeMillis();
        // Adds the saved values to the cache so later batches can match them as existing records
        // or parents.
        EnumValueDBCache.updateDBBatchCacheOfEnumValues(persistEntries.stream().map(PersistEntryEnum::getEnumValueDy).collect(Collectors.toList()));
        LOG.info(genLogPrefix("db.cache.updateenums") + String.format(" batchSize: %s, cost time: %s", persistEntries.size(), System.currentTimeMillis() - tick));

        //save new enum success , return the map result
        List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
        for (PersistEntryEnum persistEntry : persistEntries) {
            DynamicObject enumValueDy = persistEntry.getEnumValueDy();
            int billListIndex = persistEntry.getBillWrap().getListIndex();
            long curSucId = enumValueDy.getLong("id");
            // A value that ends up with id 0 after saving is reported as an unexpected insert
            // failure instead of a success.
            if (curSucId == 0L) {
                resultEntries.add(ImportResultEntry.error(ImportMsgUtils.unexpectedInsertFail(), billListIndex));
            } else {
                resultEntries.add(ImportResultEntry.success(curSucId, enumValueDy, billListIndex));
            }
        }
        // Ids of the new values are recorded in the import context holder.
        ImportContextHolder.addBatchNewIds(persistEntries.stream().map(x -> x.getEnumValueDy().getLong("id")).collect(Collectors.toSet()));
        return resultEntries;
    }

    /**
     * Builds one new enum value entity per row, in input order, each filled by assemEnumTree.
     */
    private List<PersistEntryEnum> handleAssembleNewEnumEntity(List<ImportBillIndexWrap> billDataList) {

        List<PersistEntryEnum> persistEntries = new ArrayList<>(billDataList.size());
        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            DynamicObject enumValue = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue_new");
            assemEnumTree(billIndexWrap.getBill(), enumValue);
            persistEntries.add(new PersistEntryEnum(billIndexWrap, enumValue));
        }
        return persistEntries;
    }


    /**
     * A value without a parent gets parent 0 and level 1; otherwise it takes the parent's id and
     * its level plus one. For example, a parent at level 2 gives level 3. The display name and
     * item id come from the context's enum item, not from the row.
     */
    public void assemEnumTree(ImportBillData bill, DynamicObject enumValue) {
        Map<String, Object> data = bill.getData();
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        long parentId = 0L;
        int parentLevel = 0;

        if (parent.isPresent()) {
            DynamicObject pDy = parent.get();
            parentId = pDy.getLong("id");
            parentLevel = pDy.getInt("level");
        }

        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        if (existingDy.isPresent()) {
            String number = existingDy.get().getString("number");
            if (StringUtils.isNotEmpty(number)) {
                //已有记录存在编码时沿用该编码，枚举值取导入数据
                enumValue.set("number", number);
                enumValue.set("enumvalue", data.get("enumvalue"));
            } else {
                //已有记录编码为空时取导入数据的编码，枚举值沿用已有记录
                enumValue.set("number", data.get("number"));
                enumValue.set("enumvalue", existingDy.get().get("enumvalue"));
            }
            // Reusing the existing id makes the later save update that record instead of creating
            // one.
            enumValue.set("id", existingDy.get().getLong("id"));
        } else {
            enumValue.set("id", data.get("id"));
            enumValue.set("enumvalue", data.get("enumvalue"));
            enumValue.set("number", data.get("number"));
            // The model is set only for new values; existing records keep the model they were
            // stored with.
            enumValue.set("model", modelId);
        }

        DynamicObject enumItem = ImportContextHolder.getImportContext().getImportDimension();
        enumValue.set("name", enumItem.get("name"));
        enumValue.set("enumitemid", enumItem.getLong("id"));
        enumValue.set("datatype", data.get("datatype"));
        enumValue.set("issysenumvalue", "0");
        enumValue.set("parent", parentId);
        enumValue.set("level", parentLevel + 1);
    }

    /**
     * An exception while validating one row becomes that row's failure message, so the other rows
     * are still checked and positions stay aligned.
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());

        for (ImportBillData bill : bills) {
            try {
                billValidateResults.add(validateBillData(bill));
            } catch (Exception e) {
                LOG.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage()));
            }
        }
        return billValidateResults;
    }


    /**
     * 可能存在多个验证器，此处节点验证逻辑均可以使用
     *
     * @return 验证结果
     */
    protected Optional<String> validateBillData(ImportBillData billData) {
        for (IDimensionImportValidator validator : validators) {
            try {
                Optional<String> failedMsg = validator.proxyValidate(billData);
                if (!failedMsg.isPresent()) {
                    continue;
                }
                return failedMsg;
            } catch (Exception e) {
                LOG.error("Failed to import on exception:" + e.getMessage(), e);
                return Optional.of(ImportHelper.buildExceptionMsg(e, 2, true));
            }
        }
        return Optional.empty();
    }

    /**
     * 检查枚举值的上级是否在待处理的枚举值编码中
     */
    public boolean checkBillIsDependPrevious(ImportBillData importBillData, List<String> existEnumNums) {
        String parentNumber = getParentNumber(importBillData);
        if (existEnumNums.contains(parentNumber)) {
            return true;
        }
        return false;
    }

    /**
     * The parent column holds a JSON object string; for example, {"number":"P1"} gives "P1". An
     * empty column or an object with no number gives "".
     */
    private String getParentNumber(ImportBillData importBillData) {
        String parentStr = importBillData.getData().getString("parent");
        String parentNumber = "";
        if (StringUtils.isNotEmpty(parentStr)) {
            Object parentNumberObj = SilentJSONUtils.cast(parentStr, LinkedHashMap.class).get("number");
            if (Objects.nonNull(parentNumberObj)) {
                parentNumber = parentNumberObj.toString();
            }
        }
        return parentNumber;
    }

    /**
     * Requests every id in one call; the j-th row receives ids[j]. An empty list returns before
     * any id is requested.
     */
    private void updateWithNewId(List<ImportBillData> newBills) {
        if (CollectionUtils.isEmpty(newBills)) {
            return;
        }
        long[] ids = DBServiceHelper.genLongIds("bcm_enumvalue_new", newBills.size());
        for (int j = 0; j < newBills.size(); j++) {
            RowDataExtUtil.addId(newBills.get(j), ids[j]);
        }

    }

    private DynamicObject getCurrentEnumItem() {
        // The option value must be a String holding a number; an id of 0 is rejected before
        // anything is loaded.
        Long enumItemId = Long.parseLong((String) ctx.getOption().get(DimensionEnumNewImport.enum_item_Id));
        if (Objects.isNull(enumItemId) || enumItemId == 0L) {
            throw new KDBizException(ImportMsgUtils.noEnumItemValid());
        }
        // Only id, number, name and datatype are loaded; a missing record returns nothing and
        // initImportContext then throws.
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_enumitem_new", "id, number, name, datatype", new QFilter("id", "=", enumItemId).toArray());
    }

    private String genLogPrefix(String operationName) {
        // Every log line names the entity, the batch number and the step, such as "save.valid".
        return String.format("enum_import:: entity: %s, batch: %s, operate: %s, ", "bcm_enumvalue_new", curBatch, operationName);
    }

    protected DynamicObject getCurrentModel() {
        // The option must hold a Long here; null or 0 is rejected before the model is loaded with
        // id, number and shownumber.
        Long importModelId = (Long) ctx.getOption().get("BcmModelId");
        if (Objects.isNull(importModelId) || importModelId == 0L) {
            throw new KDBizException(ImportMsgUtils.specificModelFirst());
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", new QFilter("id", "=", importModelId).toArray());
    }
}
