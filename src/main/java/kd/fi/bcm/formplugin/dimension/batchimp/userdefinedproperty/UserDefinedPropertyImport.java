/*
 * Imports user-defined property members of one dimension from a spreadsheet, one save batch at a
 * time. filterFromLeftRowDatas fills each batch only with bills that do not depend on bills still
 * waiting, up to getMaxSaveBatchSize rows. save then runs these steps in order: it rebuilds the
 * per-batch context, attaches ids according to the import type, validates every row, and inserts
 * or overrides the valid rows. Finally it maps the results back to row order. A DBBatchCache
 * instance shared per model and dimension supplies parents and existing members to validators,
 * assembly and sequence numbering, takes in each batch's saved rows, and is cleared in
 * afterImport.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.userdefinedproperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.bos.BcmBatchImportPlugin;
import kd.fi.bcm.formplugin.dimension.batchimp.event.FailLogSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportEventHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.event.ImportFinishEvent;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.IDimensionImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportBillIndexWrap;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.UserDefinedPropertyDependencyResolver;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty.CurrentParentExistValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty.FormatValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty.InputContentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.userdefinedproperty.NumberNameContentCheck;
import kd.fi.bcm.formplugin.impexport.BillResult;

/**
 * Batch-import plugin whose state (model, dimension, cache, validators) lives across the batches
 * of one import run.
 */
public class UserDefinedPropertyImport extends BcmBatchImportPlugin {

    protected static final Log LOG = LogFactory.getLog(UserDefinedPropertyImport.class);
    protected static final String CUR_APP = "fi-bcm-formplugin";

    /**
     * Bill form id from the import context; used to reserve new ids and to create new member
     * objects.
     */
    protected String entityName;

    /**
     * Re-read from the "BcmModelId" option at the start of every batch.
     */
    protected volatile long modelId = 0;
    protected volatile DynamicObject model = null;
    /**
     * Set in setContext; isCM and isRpt are true only when appId matches the CM or RPT application
     * number.
     */
    protected String appId;
    protected boolean isCM = false;
    protected boolean isRpt = false;
    /**
     * Never set in this class; its value is passed into each batch's DimensionImportContext.
     */
    protected boolean isModelManager = false;

    /**
     * The dimension and its id are looked up only while dimension is null, so the first batch's
     * result is reused by later batches.
     */
    protected volatile long dimensionId = 0;
    protected volatile DynamicObject dimension = null;

    /**
     * Replaced per batch in updateWithExistId with the stored entities found for the batch's
     * numbers, keyed by number.
     */
    protected Map<String,DynamicObject> nonSharedMemberDyMap = Collections.synchronizedMap(new HashMap<>(16));

    /**
     * Both maps are handed to DimensionImportContext unchanged; this class neither fills nor reads
     * them.
     */
    private Map<String, String> newMembNums = new HashMap<>(16);
    private Map<String, Set<String>> ebMembPermInfo = null;

    /**
     * Incremented at the start of each save call and shown in every log prefix.
     */
    private int curBatch = 0;

    /**
     * Rebuilt for each batch and sorted by weight, highest first.
     */
    private List<IDimensionImportValidator> validators;

    /**
     * Rebuilt as an empty list each batch; insertNewBatch calls postInsert on every entry when not
     * in dry run.
     */
    private List<IDimensionImportHandler> handlers;

    /**
     * Per model/dimension cache of stored members; parents are looked up by number from it, and
     * each successful save writes its rows back.
     */
    private DBBatchCache dbBatchCache;
    private Set<String> notOnceNameInExcel; // excel中出现多次的name



    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // Only "number" may act as the key; any KeyFields option that lacks the text "number"
        // stops the import. When the option is absent, no check is made.
        String keyFields = (String) ctx.getOption().get("KeyFields");
        if (Objects.nonNull(keyFields) && !keyFields.contains("number")) {
            throw new KDBizException(ImportMsgUtils.onlySupportNumberAsUniqueKey());
        }
        entityName = ctx.getBillFormId();
        appId = ctx.getAppId();
        isCM = ApplicationTypeEnum.CM.appnum.equals(appId);
        isRpt = ApplicationTypeEnum.RPT.appnum.equals(appId);
        return this;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    @Override
    protected int getBatchImportSize() {
        return 1000000;
    }

    // max rows per save batch
    protected int getMaxSaveBatchSize() {
        // filterFromLeftRowDatas subtracts each bill's row span from this limit, so a bill
        // spanning three rows uses three slots.
        return 4000;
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
    public void beforeImport() {
        super.beforeImport();
    }

    /**
     * 保存一个批次：校验、写库，并返回每行的处理结果
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The logger is handed to FailLogSubscriber before any validation or finish event can fire
        // in this batch.
        FailLogSubscriber.importLogger.set(logger);
        curBatch++;
        int batchSize = rowdatas.size();
        LOG.info(genLogPrefix("ready") + "size: " + batchSize);
        long sTick = System.currentTimeMillis();
        try {
            // Must run first: beforeValidation and the validators need modelId, dimensionId, the
            // cache and the validator list that it sets up.
            initCurrentContext(rowdatas);
            // Ids are attached before validation, and override rows also get their stored record
            // attached here.
            beforeValidation(rowdatas);

            // The loop below pairs results with rows by position, so it expects exactly one
            // Optional per row in rowdatas order.
            List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowdatas, 2000, 500, x -> validateBatchBills(x), null, BatchProcessHelper.Scene.CPU);

            List<BillResult> savedBillResults = new ArrayList<>(16);
            List<ImportBillData> validatedBillData = new ArrayList<>(16);
            Iterator<ImportBillData> rowDataIter = rowdatas.iterator();
            int index = 0;
            int validIndex = 0;
            // A failing row is logged at its start index, removed from rowdatas and reported with
            // a FAIL event. A passing row gets a BillResult indexed among valid rows only; for
            // example, rows A (fails), B, C give B index 0 and C index 1.
            while (rowDataIter.hasNext()) {
                ImportBillData data = rowDataIter.next();
                Optional<String> validMsg = allValidateResults.get(index);
                if (validMsg.isPresent()) {
                    logger.log(data.getStartIndex(), validMsg.get()).fail();
                    rowDataIter.remove();
                    ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(ImportFinishEvent.ImportStatus.FAIL, modelId, dimensionId,data.getData().getString ("number")));
                } else {
                    validatedBillData.add(data);
                    BillResult result = new BillResult();
                    result.setIndex(validIndex++);
                    result.setNumber(data.getData().getString("number"));
                    result.setSucess(true);
                    result.setData(data.getData());
                    savedBillResults.add(result);
                }
                index++;
            }
            LOG.info(genLogPrefix("validation") + String.format("batchSize: %s, cost time: %s", batchSize, System.currentTimeMillis() - sTick));

            long duTick = System.currentTimeMillis();
            List<ImportResultEntry> resultEntries = new ArrayList<>(validatedBillData.size());
            if (! validatedBillData.isEmpty()) {
                // saveBatch returns results sorted by list index, so result i belongs to
                // savedBillResults i. Each row also gets a SUCCESS or FAIL finish event.
                resultEntries = saveBatch(validatedBillData);
                for (int i=0; i<resultEntries.size(); i++) {
                    if (resultEntries.get(i).isErr()) {
                        savedBillResults.get(i).setSucess(false);
                        savedBillResults.get(i).setMessage(resultEntries.get(i).getErrMsg());
                    }
                    ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(resultEntries.get(i).isErr() ? ImportFinishEvent.ImportStatus.FAIL : ImportFinishEvent.ImportStatus.SUCCESS, modelId, dimensionId,savedBillResults.get(i).getNumber()));

                }
            }
            LOG.info(genLogPrefix("dataUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), System.currentTimeMillis() - duTick));

            // With no valid rows both lists are empty; otherwise a mismatch in counts aborts the
            // batch with an exception.
            if (savedBillResults.size() != resultEntries.size()) {
                throw new IllegalStateException("the count of saved result not equals the process count");
            }

            long puTick = System.currentTimeMillis();
            ApiResult apiResult = new ApiResult();

            List<Map<String, Object>> apiResultData = new ArrayList<>(10);
            // Any row whose save failed sets the whole ApiResult to unsuccessful. Rows that failed
            // validation are absent here because they were logged already.
            for (int i=0; i<savedBillResults.size(); i++) {
                if (resultEntries.get(i).isErr()) {
                    apiResult.setSuccess(false);
                }
                apiResultData.add(savedBillResults.get(i).toMap());
            }
            apiResult.setData(apiResultData);
            LOG.info(genLogPrefix("postUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), System.currentTimeMillis() - puTick));

            return apiResult;
        }finally {
            // Runs even when the batch throws, so the total time is always logged.
            LOG.info(genLogPrefix("finished") + String.format("cost: %s", System.currentTimeMillis() - sTick));
        }
    }

    /**
     * Overridden with an empty body, so the base implementation is not run.
     */
    @Override
    protected void beforeEndLogStatistic(ImportLogger logger) {
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // Drops the cached members once all batches are done.
        dbBatchCache.clearDbCache();
    }


    private void initCurrentContext(List<ImportBillData> bills) {
        // The model id option is cast straight to long, while the dimension id is parsed from its
        // string form, so the latter accepts a number or a string.
        modelId = (long) ctx.getOption().get("BcmModelId");
        long pageDimensionId = Long.parseLong(ctx.getOption().get("BcmDimensionId").toString());
        // Looks in bcm_dimension first and then bcm_dimension_ext, both filtered by model and id.
        // If neither has the dimension, the import stops.
        if (Objects.isNull(dimension)) {
            QFBuilder dmFilterBuilder = new QFBuilder();
            dmFilterBuilder.add("model.id", "=", modelId);
            dmFilterBuilder.add("id", "=", pageDimensionId);
            dimension = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number", dmFilterBuilder.toArray());
            if (Objects.isNull(dimension)) {
                dimension = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension_ext", "id,number", dmFilterBuilder.toArray());
                if (Objects.isNull(dimension)) {
                    throw new KDBizException(ImportMsgUtils.dimensionNotExists());
                }
            }
            dimensionId = dimension.getLong("id");
        }

        // A new, unsaved model object with only its id set, used as a reference inside the import
        // context.
        model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("id", modelId);

        // Rebuilt every batch and registered in ImportContextHolder, where the import type and
        // dry-run flag are read later.
        DimensionImportContext context = new DimensionImportContext(model, dimension, entityName, ImportHelper.getImportType(ctx), appId, isModelManager, newMembNums, ebMembPermInfo);
        dbBatchCache = DBBatchCache.getDBBatchCacheSingleInstance(modelId, dimensionId);
        ImportContextHolder.setImportContext(context);


        //重复名称set
        notOnceNameInExcel = notOnceNameSetInExcel(bills);


        // Rebuilt per batch so NumberNameContentCheck works on this batch's duplicate names and
        // CurrentParentExistValidator on the current cache.
        validators = new ArrayList<>(10);
        validators.add(new InputContentValidator());
        validators.add(new FormatValidator());
        validators.add(new CurrentParentExistValidator(dbBatchCache));
        validators.add(new NumberNameContentCheck(notOnceNameInExcel));

        // Sorted by weight in descending order; validateBillData stops at the first failure, so
        // with weights 10 and 5 the weight-10 validator's message wins.
        Collections.sort(validators, new Comparator<IDimensionImportValidator>() {
            public int compare(IDimensionImportValidator o1, IDimensionImportValidator o2) {
                return (o2.getWeight() - o1.getWeight());
            }
        });

        handlers = new ArrayList<>(5);
    }
    /**
     * This collects names that appear more than once within the current batch. Example: names a,
     * b, a give {a}. A row with no name is skipped here.
     */
    private Set<String> notOnceNameSetInExcel(List<ImportBillData> bills) {
        Map<String, Integer> nameFrequency = new HashMap<>(16);
        for (ImportBillData bill : bills) {
            Object nameObj = bill.getData().get("name");
            if (nameObj == null) {
                continue;
            }
            // Names are compared through toString, so values that differ only in case or spacing
            // count as different names.
            String name = nameObj.toString();
            if(nameFrequency.containsKey(name)){
                int frequency = nameFrequency.get(name);
                nameFrequency.put(name, frequency+1);
            }else{
                nameFrequency.put(name, 1);
            }
        }
        Set<String> repeatName = new HashSet<>(16);
        for (Map.Entry<String, Integer> stringIntegerEntry : nameFrequency.entrySet()) {
            if(stringIntegerEntry.getValue() > 1){
                repeatName.add(stringIntegerEntry.getKey());
            }
        }
        return repeatName;
    }

    /**
     * Returns one result per bill in input order. An exception becomes that row's message, so only
     * the row that threw fails.
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
        for(int i=0; i<bills.size();i++) {
            try {
                billValidateResults.add(validateBillData(bills.get(i)));
            } catch (Exception e) {
                LOG.error("Failed to validate bill: " + bills.get(i).getData() +" for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage()));
            }
        }
        return billValidateResults;
    }



    /**
     * Attaches ids by import type. NEW reserves fresh ids; OVERRIDE uses the stored id or 0;
     * OVERRIDENEW uses the stored id or a new global id. Other types are left untouched.
     */
    protected void beforeValidation(List<ImportBillData> importedBills) {
        ImportOperateType importType = ImportHelper.getImportType(ctx);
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
                //nothing do
        }
    }

    private void updateWithNewId(List<ImportBillData> newBills){
        if (CollectionUtils.isEmpty(newBills)) {
            return;
        }
        // One call reserves an id for every bill, and ids[j] goes to the j-th bill.
        long[] ids = DBServiceHelper.genLongIds(entityName, newBills.size());
        for (int j = 0; j < newBills.size(); j++) {
            RowDataExtUtil.addId(newBills.get(j), ids[j]);
        }
    }

    private void updateWithExistId(List<ImportBillData> existBills, boolean isOverrideNew) {
        List<ImportBillData> nonSharedBills = new ArrayList<>(existBills.size());
        existBills.forEach(x -> nonSharedBills.add(x));
        if (! CollectionUtils.isEmpty(nonSharedBills)) {
            // Fetches stored members for all numbers in the batch at once; the result replaces the
            // previous batch's map.
            nonSharedMemberDyMap = ImportHelper.queryUserDefinedPropertyEntities(nonSharedBills.stream().map(x -> (String) x.getData().get("number")).collect(Collectors.toList()), modelId, dimensionId);
            nonSharedBills.forEach(x -> {
                String number = (String) x.getData().get("number");
                // A matched row also carries its stored record, which makes setNewDataDSequence
                // skip it. An unmatched row gets a new global id under OVERRIDENEW and 0 under
                // OVERRIDE.
                if (nonSharedMemberDyMap.containsKey(number)) {
                    RowDataExtUtil.addId(x, nonSharedMemberDyMap.get(number).getLong("id"));
                    RowDataExtUtil.addExistingRecord(x, nonSharedMemberDyMap.get(number));
                } else {
                    if (isOverrideNew) {
                        RowDataExtUtil.addId(x, DBServiceHelper.genGlobalLongId());
                    } else {
                        RowDataExtUtil.addId(x, 0L);
                    }
                }
            });
        }
    }


    /**
     * 保存一批用户自定义属性 1.判断导入类型，新增、覆盖或覆盖新增 2.按excel原顺序返回每行的处理结果
     *
     * @param billDataList
     */
    private List<ImportResultEntry> saveBatch(List<ImportBillData> billDataList) {
        List<ImportResultEntry> resultEntries= new ArrayList<>(billDataList.size());

        ImportHelper.getNumber(dimension);
        // The OVERRIDENEW branch reads billDataList.get(index) back from a result's index, so a
        // wrap's list index is expected to be the bill's position in billDataList.
        List<ImportBillIndexWrap> billWraps = ImportBillIndexWrap.buildWrapList(billDataList);
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        try {
            if (ImportOperateType.NEW == importType) {
                resultEntries = insertNewBatch(billWraps);
            } else if (ImportOperateType.OVERRIDE == importType) {
                resultEntries = overrideBatch( billWraps);
            } else if (ImportOperateType.OVERRIDENEW == importType) {
                // Rows whose override failed because their number is not stored are inserted
                // instead. For example, row 0 stored and row 1 not: the override gives 0 ok and 1
                // error, the insert handles 1, and the merged results are 0 and 1.
                List<ImportResultEntry> rawOverrideResults = overrideBatch(billWraps);
                List<ImportBillIndexWrap> failedOverrideBillWraps = rawOverrideResults.stream().filter(x -> x.isErr()).map(x -> new ImportBillIndexWrap(billDataList.get(x.getIndex()), x.getIndex())).collect(Collectors.toList());
                List<ImportResultEntry> insertResults = insertNewBatch(failedOverrideBillWraps);
                resultEntries.addAll(rawOverrideResults.stream().filter(x -> !x.isErr()).collect(Collectors.toList()));
                resultEntries.addAll(insertResults);
            }
        } catch (Exception e) {
            LOG.error("dimension_import_submit allfailed:" +  e.getMessage(), e);
            resultEntries= billWraps.stream().map(x -> ImportResultEntry.error(ImportMsgUtils.unexpectedError() + e.getMessage(), x.getListIndex())).collect(Collectors.toList());
        }
        //sort as import order
        Collections.sort(resultEntries, new Comparator<ImportResultEntry>() {
            public int compare(ImportResultEntry o1, ImportResultEntry o2) {
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        return resultEntries;
    }


    /**
     * Runs the sorted validators in turn and returns the first failure message. A validator that
     * throws yields a formatted message holding the exception text.
     */
    protected Optional<String> validateBillData(ImportBillData billData) {
        for (IDimensionImportValidator validator : validators) {
            Optional<String> failedMsg = Optional.empty();
            try {
                failedMsg = validator.validate(billData);
                if (failedMsg.isPresent()) {
                    return failedMsg;
                }
            } catch (Exception e) {
                LOG.error("Failed to import on exception:" + e.getMessage(), e);
                return Optional.of(String.format(ResManager.loadKDString("引入异常为：%s", "UserDefinedPropertyImport_0", CUR_APP), e.toString()));
            }
        }
        return Optional.empty();
    }

    /**
     * 从剩余行中挑选不依赖前面未选行的数据，凑满下一批次
     * @param leftRowdatas
     * @param rowdatas
     */
    @Override
    protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        int batchSize = getMaxSaveBatchSize();
        // Remaining capacity, counted in spreadsheet rows already taken by the batch.
        int needRowsCount = batchSize - countBatchRows(rowdatas);
        // A bill is skipped while it depends on a bill not yet selected. Selected bills are
        // reported to the resolver so that their dependents can qualify later in the same scan.
        try (UserDefinedPropertyDependencyResolver dependencyResolver = new UserDefinedPropertyDependencyResolver(leftRowdatas)) {
            Iterator<ImportBillData> leftRowdataIter = leftRowdatas.iterator();
            while (leftRowdataIter.hasNext() && needRowsCount > 0) {
                ImportBillData billdata = leftRowdataIter.next();
                // Each bill consumes at least one slot. The last bill can overshoot: with 2 slots
                // left, a 3-row bill is still taken and the count drops to -1.
                int billRowSpan = billdata.getEndIndex() - billdata.getStartIndex() + 1;
                if (!dependencyResolver.checkBillIsDependPrevious(billdata)) {
                    dependencyResolver.notifyBillSelected(billdata);
                    rowdatas.add(billdata);
                    leftRowdataIter.remove();
                    needRowsCount -= Math.max(1, billRowSpan);
                }
            }
        }
        // make sure atleast have one row can be consume from excel
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }
    }



    /**
     * 新增批量处理入口；
     * @param billDataList
     * @return
     */
    private List<ImportResultEntry> insertNewBatch(List<ImportBillIndexWrap> billDataList) {
        // Empty input gives an immutable empty list, so callers only read it.
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.EMPTY_LIST;
        }
        long packDataTick = System.currentTimeMillis();
        // Builds one new member object per row through BatchProcessHelper. The following sort puts
        // the entries back in list-index order, so dseq numbering and saving follow spreadsheet
        // order.
        List<PersistEntry> persistEntries = BatchProcessHelper.batchHandle(billDataList, 2000, 500, x -> handleAssembleNewMemberEntity(x),null, BatchProcessHelper.Scene.CPU);
        // 以excel原顺序排序
        persistEntries.sort(new Comparator<PersistEntry>() {
            public int compare(PersistEntry o1, PersistEntry o2) {
                return Integer.compare(o1.getBillWrap().getListIndex(), o2.getBillWrap().getListIndex());
            }
        });
        LOG.info(genLogPrefix("insert.packData") + String.format("batchSize: %s, cost time: %s", billDataList.size(), System.currentTimeMillis() - packDataTick));

        // Must run after the sort: sibling dseq values increase in row order.
        setNewDataDSequence(persistEntries);

        // All new members are saved in one call inside a transaction. Any failure rolls it back
        // and is rethrown, and saveBatch then marks every row failed.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] dynamicObjects = new DynamicObject[persistEntries.size()];
                int i = 0;
                for (PersistEntry persistEntry : persistEntries) {
                    dynamicObjects[i] = persistEntry.getMemberTreeDy();
                    i++;
                }
                if (dynamicObjects.length > 0) {
                    // The type comes from the first object; all of them were created from
                    // entityName.
                    SaveServiceHelper.save(dynamicObjects[0].getDynamicObjectType(), dynamicObjects);
                    // Later batches can then find these members as parents and stored values.
                    dbBatchCache.onceBatchSaveUpdateNewInfo2Cache(dynamicObjects);
                }
            }catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // Handlers run only after a real save, not in a dry run.
        if (! ImportContextHolder.isDryRun()) {
            // 以下是直接影响处理的系统级别的逻辑
            for (IDimensionImportHandler handler : handlers) {
                long handlerStartTick = System.currentTimeMillis();
                handler.postInsert(persistEntries);
                LOG.info(genLogPrefix("insert." + handler.getClass().getSimpleName()) + String.format("log-size: %s, cost time: %s", persistEntries.size(), System.currentTimeMillis() - handlerStartTick));
            }
        }

        List<ImportResultEntry> resultEntries= new ArrayList<>(billDataList.size());
        for (int i=0; i<persistEntries.size();++i) {
            DynamicObject memberTreeDy = persistEntries.get(i).getMemberTreeDy();
            int billListIndex = persistEntries.get(i).getBillWrap().getListIndex();
            long curSucId = memberTreeDy.getLong("id");


            // A member still holding id 0 after the save is reported as an insert failure.
            if (curSucId == 0) {
                resultEntries.add(ImportResultEntry.error(ImportMsgUtils.unexpectedInsertFail(), billListIndex));
            } else {
                resultEntries.add(ImportResultEntry.success(curSucId, memberTreeDy, billListIndex));
            }
        }

        // Records this batch's new ids in ImportContextHolder.
        ImportContextHolder.addBatchNewIds(persistEntries.stream().map(x -> x.getMemberTreeDy().getLong("id")).collect(Collectors.toSet()));
        return resultEntries;
    }

    /**
     * Creates a fresh entityName object for each wrap and fills it as a new member; the third
     * PersistEntry argument stays null.
     */
    private List<PersistEntry> handleAssembleNewMemberEntity(List<ImportBillIndexWrap> billDataList) {
        List<PersistEntry> persistEntries = new ArrayList<>(billDataList.size());
        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            DynamicObject memberTreeDy = BusinessDataServiceHelper.newDynamicObject(entityName);
            assemMemberTree(billIndexWrap.getBill(), memberTreeDy, true);
            persistEntries.add(new PersistEntry(billIndexWrap, memberTreeDy, null));
        }
        return persistEntries;
    }

    /**
     * 覆盖逻辑：批量更新已存在的成员，返回处理后的Excel bill结果
     * @param billDataList
     * @return
     */
    private List<ImportResultEntry> overrideBatch(List<ImportBillIndexWrap> billDataList) {
        // Every bill is treated as a non-shared member; the results are copied into a new list.
        List<ImportBillIndexWrap> nonshareBills = billDataList;
        List<ImportResultEntry> nonShareImportEntries = overrideNonShareMemberBatch(nonshareBills);
        List<ImportResultEntry> allEntries = new ArrayList<>(nonShareImportEntries.size());
        allEntries.addAll(nonShareImportEntries);

        return allEntries;
    }


    /**
     * 批量更新non shared member：按number匹配已有记录，覆盖赋值后批量保存；不存在的记录返回错误
     *
     * @param billDataList
     * @return
     */
    private List<ImportResultEntry> overrideNonShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return Collections.EMPTY_LIST;
        }
        long tick = System.currentTimeMillis();
        // Assembles override objects per chunk; rows whose number is not stored come back as
        // skipped entries.
        List<OverrideResultEntry> rawOverrideEntries = BatchProcessHelper.batchHandle(billDataList, 2000, 500, x -> handleAssembleOverrideMemberEntity(x),null, BatchProcessHelper.Scene.CPU);
        LOG.info(genLogPrefix("override.packData") + String.format("batchSize: %s, cost time: %s", rawOverrideEntries.size(), System.currentTimeMillis() - tick));
        // Only rows with a stored record are saved, in one transaction. The cache is then
        // refreshed so later batches see the new parent, name and long number.
        List<OverrideResultEntry> needOverrideEntries= rawOverrideEntries.stream().filter(x -> x.isNeedOverride()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needOverrideEntries)) {
            try (TXHandle tx = TX.required()) {
                try {
                    long tempTick = System.currentTimeMillis();
                    List<DynamicObject> dynamicObjects = needOverrideEntries.stream().map(x -> x.getOverridDy()).collect(Collectors.toList());
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                    dbBatchCache.onceBatchSaveUpdateNewInfo2Cache(dynamicObjects);
                    LOG.info(genLogPrefix("override.update") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), System.currentTimeMillis() - tempTick));
                }catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        List<ImportResultEntry> importEntries = new ArrayList<>(rawOverrideEntries.size());
        // A skipped row reports currentNumberNotExists, which is the error the OVERRIDENEW path
        // uses to choose rows for insertion.
        for (OverrideResultEntry entry : rawOverrideEntries) {
            if (entry.isNeedOverride()) {
                DynamicObject overrideDy = entry.getOverridDy();
                importEntries.add(ImportResultEntry.success(overrideDy.getLong("id"), overrideDy, entry.getBillWrap().getListIndex()));
            } else {
                importEntries.add(ImportResultEntry.error(ImportMsgUtils.currentNumberNotExists(), entry.getBillWrap().getListIndex()));
            }
        }
        return importEntries;
    }


    /**
     * Indexes every cached member by number on each call; if two share a number, the last one read
     * wins. A matched record is changed in place by assemMemberTree before being returned for
     * saving.
     */
    private List<OverrideResultEntry> handleAssembleOverrideMemberEntity(List<ImportBillIndexWrap> billDataList) {
        Map<String, DynamicObject> number2ExistValues = new HashMap<>(16);
        DynamicObject[] allValues = dbBatchCache.getAllValues();
        for(DynamicObject value : allValues) {
            number2ExistValues.put(value.getString("number"), value);
        }

        List<OverrideResultEntry> rawOverrideEntries = new ArrayList<>(billDataList.size());
        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Map<String, Object> data = billIndexWrap.getBill().getData();
            DynamicObject existRecordDy = number2ExistValues.get(String.valueOf(data.get("number")));
            if (existRecordDy != null) {
                assemMemberTree(billIndexWrap.getBill(), existRecordDy, false);
                rawOverrideEntries.add(new OverrideResultEntry(billIndexWrap, null, data.get("parentnumber").toString(), existRecordDy, true));
            } else {
                rawOverrideEntries.add(OverrideResultEntry.isSkip(billIndexWrap));
            }
        }
        return rawOverrideEntries;
    }

    /**
     * 组装树形entry实体， 1.通过父级number从缓存中拿到父级的ID、longnumber、level。 2。 组装name,level,longnumber:
     * 从excel数据及父级数据获取
     *
     * @param bill
     * @param memberTreeDy
     * @param isNew 新增和覆盖的处理操作不一样，用此标识来区分
     */
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, boolean isNew) {
        Map<String, Object> data = bill.getData();
        // The parent is resolved by parentnumber from the cache. For a parent with long number
        // "R!A" and level 2, row number "B" gets long number "R!A!B" and level 3; a null parent
        // level gives level 0.
        DynamicObject parent = dbBatchCache.getPropertyValue(data.get("parentnumber").toString());
        long parentId = parent.getLong("id");
        String parentLongNum = parent.getString("longnumber");
        Integer parentLevel = parent.getInt("level");

        // Overriding keeps the stored number, property, model and dimension, and only moves
        // the member, renames it and recalculates its level.
        if (!isNew) {
            memberTreeDy.set("parentid", parentId);
            memberTreeDy.set("name", data.get("name"));
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            memberTreeDy.set("level", Objects.isNull(parentLevel) ? 0 : parentLevel + 1);
        } else {
            memberTreeDy.set("parentid", parentId);
            memberTreeDy.set("number", data.get("number"));
            memberTreeDy.set("name", data.get("name"));
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            if (! Objects.isNull(parentLevel)) {
                memberTreeDy.set("level", parentLevel + 1);
            } else {
                memberTreeDy.set("level", 0);
            }
            // The property is looked up by the row's userdefinedkindnumber within this model and
            // dimension, one query per new row. If none is found, propertyid is left unset.
            QFilter modelQf = new QFilter("model.id", "=", modelId);
            QFilter dimensionQf = new QFilter("dimension.id", "=", dimensionId);

            QFilter numberQf = new QFilter("number", "=", data.get("userdefinedkindnumber"));
            DynamicObject property = BusinessDataServiceHelper.loadSingle("bcm_definedproperty", "id,number", new QFilter[]{modelQf, dimensionQf, numberQf});
            if (property != null) {
                memberTreeDy.set("propertyid", property.getLong("id"));
            }
            memberTreeDy.set("dimension", dimensionId);
            memberTreeDy.set("model", modelId);
        }
    }

    /**
     * For example, entity X, batch 2 and "validation" give "dimension_import:: entity: X, batch:
     * 2, operate: validation, ".
     */
    public String genLogPrefix(String operationName) {
        return String.format("dimension_import:: entity: %s, batch: %s, operate: %s, " , entityName, curBatch, operationName);
    }

    /**
     * Gives each new member the next dseq under its parent; rows that carry a stored record keep
     * theirs.
     */
    private void setNewDataDSequence(List<PersistEntry> persistEntries) {
        Map<Long, Integer>maxDseq = new HashMap<>(16);
        for (PersistEntry persistEntry : persistEntries) {
            ImportBillData bill = persistEntry.getBillWrap().getBill();
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
            if (!existingDy.isPresent()) {
                long parentId = 0L;
                DynamicObject parent = dbBatchCache.getPropertyValue(persistEntry.getBillWrap().getBill().getData().get("parentnumber").toString());
                // The first time a non-zero parent is seen, numbering starts after the highest
                // stored child dseq, and later siblings in the batch count up from there. For
                // example, stored max 5 and two new children give 6 and 7. Parent id 0 counts from
                // 0 without reading stored values.
                if ((parentId= parent.getLong("id")) == 0L || maxDseq.get(parentId) != null) {
                    maxDseq.put(parentId,maxDseq.getOrDefault(parentId, 0)+1);
                    persistEntry.getMemberTreeDy().set("dseq", maxDseq.get(parentId));
                } else {
                    maxDseq.put(parentId,getParentMaxDsq(parentId)+1);
                    persistEntry.getMemberTreeDy().set("dseq", maxDseq.get(parentId));
                }
            }
        }
    }

    /**
     *获取父级成员下，子级的,dseq最大值。
     * @param parentId
     * @return
     */
    private int getParentMaxDsq(long parentId){
        DynamicObject [] allData = dbBatchCache.getAllValues();
        int maxSeq = 0;
        // Scans every cached member, keeping those whose parentid.id matches; returns 0 when the
        // parent has no such child.
        for (DynamicObject dy : allData) {
            Integer otherDseq = dy.getInt("dseq");
            if (Objects.nonNull(otherDseq) && dy.getLong("parentid.id") == parentId) {
                if(maxSeq < otherDseq){
                    maxSeq = otherDseq;
                }
            }
        }
        return maxSeq;
    }
}
