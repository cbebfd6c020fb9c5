/*
 * Imports dimension default-value rows into bcm_defaultvalue records for one model, batch by
 * batch, while holding a model lock. beforeImport loads the model, a default-value cache and the
 * validator list. Each save call then assigns ids, validates rows, drops the failing ones and
 * writes the rest by insert, override or override-then-insert. It reports each row's outcome to
 * the import logger, to ImportFinishEvent subscribers and in the returned ApiResult.
 * filterFromLeftRowDatas places at most one row per dimension into a batch, and afterImport clears
 * the cache.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.defaultValue;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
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
import kd.fi.bcm.business.dimension.helper.ModelLockHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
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
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.defaultvalue.DefaultValueImportValidator;
import kd.fi.bcm.formplugin.impexport.BillResult;

import org.apache.commons.compress.utils.Lists;

/**
 * @Description 维度默认值引入
 **/
public class DimDefaultValueBatchImport extends BcmBatchImportPlugin {

    protected final static Log LOG = LogFactory.getLog(DimDefaultValueBatchImport.class );

    protected String entityName;
    protected String appId;

    /**
     * Batch counter, incremented once per save call and shown in every log prefix so that timings
     * can be matched to their batch.
     */
    private int curBatch = 0;
    /**
     * Zero until initImportContext loads the model. It is used as the model key for the
     * default-value cache, the events and new records.
     */
    protected volatile long modelId = 0L;
    protected volatile DynamicObject model = null;
    protected boolean isModelManager = false;
    /**
     * Holds this model's existing default values keyed by dimension and menu. Override assembly
     * reads it, and each successful save writes the saved objects back into it.
     */
    protected DefaultValueDBCache defaultValueDBCache;

    /**
     * Filled by initImportContext. validateBillData returns the message of the first validator in
     * this list that fails.
     */
    private List<IDimensionImportValidator> validators;
    /**
     * Dimensions already placed into the batch being formed. save empties the list, and
     * filterFromLeftRowDatas adds to it.
     */
    private List<String> curBatchDims = Lists.newArrayList();

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        super.setContext(rc, ctx, startArgs);
        // The bill form id is kept as the entity name because it appears in log prefixes and in
        // the import context, and updateWithNewId uses it to generate ids.
        entityName = ctx.getBillFormId();
        appId = ctx.getAppId();
        return this;
    }

    @Override
    protected int getBatchImportSize() {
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

    public String getDefaultKeyFields() {
        return "defaultnumber";
    }

    @Override
    protected void importData() {
        // The model id is read from the BcmModelId import option through toString, so the option
        // may hold any value whose text parses as a long.
        Long modelId = Long.parseLong(ctx.getOption().get("BcmModelId").toString());
        // The import runs only inside ModelLockHelper's lock for this model and entity, with a 10
        // millisecond wait. The busy message it receives names the current user.
        ModelLockHelper.executeWithModelLock(modelId, entityName, 10, TimeUnit.MILLISECONDS,
                String.format(ResManager.loadKDString("“%s”正在执行数据导入，请稍后再试。", "BcmBatchImportPlugin_4",
                        "fi-bcm-formplugin", new Object[0]), RequestContext.get().getUserName()),
                () -> {
                    _importData();
                    return null;
                });
    }

    @Override
    public void beforeImport() {
        super.beforeImport();
        final long tick = System.currentTimeMillis();
        // This must run before any save, because save depends on the model, modelId, the cache and
        // the validators that it sets.
        initImportContext();
        LOG.info(genLogPrefix("init.beforeImport") + String.format(" cost time: %s", (System.currentTimeMillis() - tick)));
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Makes this batch's logger available to FailLogSubscriber before any failure events are
        // sent below.
        FailLogSubscriber.importLogger.set(logger);
        this.curBatch++;
        // The dimension record starts over for each batch, so the next filtering pass can take one
        // row per dimension again.
        curBatchDims.clear();
        final int batchSize = rowdatas.size();
        LOG.info(genLogPrefix("ready") + "size: " + batchSize);

        long sTick = System.currentTimeMillis();
        // Ids are attached before validation, so validators can see the id and any existing record
        // chosen for each row.
        beforeValidation(rowdatas);
        // One Optional comes back per row, and the loop below reads them by position. Result i is
        // therefore taken to belong to row i of rowdatas.
        List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowdatas, 2000, 500,
                x -> validateBatchBills(x), null, BatchProcessHelper.Scene.CPU);
        List<BillResult> savedBillResults = new ArrayList<>(16);

        List<ImportBillData> validatedBillData = new ArrayList<>(16);
        Iterator<ImportBillData> rowDataIter = rowdatas.iterator();
        int index = 0;
        int validIndex = 0;
        // Failed rows are logged and removed from rowdatas itself, so the caller's list keeps only
        // the rows that passed. Passed rows get a BillResult whose index counts passed rows only.
        // For example, with rows A, B and C where B fails, A gets index 0 and C gets index 1.
        while (rowDataIter.hasNext()) {
            ImportBillData data = rowDataIter.next();
            Optional<String> validMsg = allValidateResults.get(index);
            if (validMsg.isPresent()) {
                logger.log(data.getStartIndex(), validMsg.get()).fail();
                // Removing through the iterator keeps the loop valid. index is still incremented
                // for removed rows, so it stays aligned with allValidateResults.
                rowDataIter.remove();
                ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(ImportFinishEvent.ImportStatus.FAIL,
                        modelId, 0, data.getData().getString("number")));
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

        LOG.info(genLogPrefix("validation") + String.format("batchSize: %s, cost time: %s", batchSize, (System.currentTimeMillis() - sTick)));

        long duTick = System.currentTimeMillis();
        List<ImportResultEntry> resultEntries = new ArrayList<>(validatedBillData.size());
        if (!validatedBillData.isEmpty()) {
            // saveBatch returns one entry per validated row in list-index order. Entry i is
            // therefore paired with savedBillResults.get(i) below.
            resultEntries = saveBatch(validatedBillData);
            // 设置数据导入结果
            for (int i = 0; i < resultEntries.size(); i++) {
                // Each row starts marked as successful. Only rows whose entry is an error get the
                // failure flag and message, and every row gets a SUCCESS or FAIL event.
                if (resultEntries.get(i).isErr()) {
                    savedBillResults.get(i).setSucess(false);
                    savedBillResults.get(i).setMessage(resultEntries.get(i).getErrMsg());
                }
                ImportEventHelper.sendImportFinishEvent(new ImportFinishEvent(
                        resultEntries.get(i).isErr() ? ImportFinishEvent.ImportStatus.FAIL : ImportFinishEvent.ImportStatus.SUCCESS,
                        modelId, 0, savedBillResults.get(i).getNumber()));
            }
        }
        LOG.info(genLogPrefix("dataUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - duTick)));

        // If the counts differ, the positional pairing above is broken. The batch is then aborted
        // instead of reporting outcomes against the wrong rows.
        if (savedBillResults.size() != resultEntries.size()) {
            throw new IllegalStateException("the count of saved result not equals the process count");
        }


        long puTick = System.currentTimeMillis();
        ApiResult apiResult = new ApiResult();
        List<Map<String, Object>> apiResultData = new ArrayList<>(10);
        for (int i = 0; i < savedBillResults.size(); i++) {
            // The ApiResult is set to failed as soon as any saved row has an error. Rows removed
            // by validation are reported only through the logger.
            if (resultEntries.get(i).isErr()) {
                // 任意一条失败就认为操作失败
                apiResult.setSuccess(false);
            }
            apiResultData.add(savedBillResults.get(i).toMap());
        }
        apiResult.setData(apiResultData);
        LOG.info(genLogPrefix("postUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - puTick)));

        return apiResult;
    }

    /**
     * Wraps each bill with its position and chooses a strategy from the import type. Any exception
     * from that strategy, such as the KDBizException raised after a rollback, turns every row of
     * the batch into an error carrying the message.
     */
    private List<ImportResultEntry> saveBatch(List<ImportBillData> billDataList) {
        List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
        List<ImportBillIndexWrap> billWraps = ImportBillIndexWrap.buildWrapList(billDataList);
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        try {
            if (ImportOperateType.NEW == importType) {
                resultEntries = insertNewBatch(billWraps);
            } else if (ImportOperateType.OVERRIDE == importType) {
                resultEntries = overrideBatch(billWraps);
            } else if (ImportOperateType.OVERRIDENEW == importType) {
                // Override first; rows with no overridable record are retried as inserts, keeping
                // their original list index. The merged results are put back in list-index order.
                List<ImportResultEntry> rawOverrideResults = overrideBatch(billWraps);
                // Override rows marked as errors had no record they could override. They are
                // wrapped again using their original position, so their insert results can be
                // merged back into the same slots.
                List<ImportBillIndexWrap> failedOverrideBillWraps = rawOverrideResults.stream().filter(x -> x.isErr())
                        .map(x -> new ImportBillIndexWrap(billDataList.get(x.getIndex()), x.getIndex())).collect(Collectors.toList());
                List<ImportResultEntry> insertResults = insertNewBatch(failedOverrideBillWraps);
                resultEntries.addAll(rawOverrideResults.stream().filter(x -> !x.isErr()).collect(Collectors.toList()));
                resultEntries.addAll(insertResults);
                // Sorting by list index brings back the positional order that save depends on. For
                // example, override successes 0 and 2 plus insert result 1 become 0, 1, 2.
                resultEntries.sort(Comparator.comparingInt(x -> x.getIndex()));
            }
        } catch (Exception e) {
            LOG.error("dimension_import_submit allfailed:" + e.getMessage(), e);
            resultEntries = billWraps.stream().map(x -> ImportResultEntry.error(ImportMsgUtils.unexpectedError() + e.getMessage(), x.getListIndex())).collect(Collectors.toList());
        }
        return resultEntries;
    }

    /**
     * Passes every row to the non-share override path. Its entries come back in a new list in the
     * same order.
     */
    private List<ImportResultEntry> overrideBatch(List<ImportBillIndexWrap> billDataList) {
        List<ImportBillIndexWrap> nonshareBills;
        nonshareBills = billDataList;
        List<ImportResultEntry> nonShareImportEntries = overrideNonShareMemberBatch(nonshareBills);

        List<ImportResultEntry> allEntries = new ArrayList<>(nonShareImportEntries.size());
        allEntries.addAll(nonShareImportEntries);
        return allEntries;
    }

    /**
     * Builds the override results, saves every record that needs an override in a single
     * transaction, and returns one entry per input row.
     */
    private List<ImportResultEntry> overrideNonShareMemberBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList))
            return Collections.EMPTY_LIST;

        long tick = System.currentTimeMillis();
        // Assembly runs in chunks through BatchProcessHelper. The result list is used as one entry
        // per input wrap.
        List<OverrideResultEntry> rawOverrideEntries = BatchProcessHelper.batchHandle(billDataList, 2000, 500,
                x -> handleAssembleOverrideMemberEntity(x), null, BatchProcessHelper.Scene.CPU);
        LOG.info(genLogPrefix("override.packData") + String.format("batchSize: %s, cost time: %s", rawOverrideEntries.size(), (System.currentTimeMillis() - tick)));

        // Only entries flagged as needing an override are saved. Skipped entries are reported as
        // errors further down.
        List<OverrideResultEntry> needOverrideEntries = rawOverrideEntries.stream().filter(x -> x.isNeedOverride()).collect(Collectors.toList());

        List<DynamicObject> dynamicObjects = needOverrideEntries.stream().map(x -> x.getOverridDy()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // The save joins or opens a required transaction. On any failure the transaction is
            // marked for rollback and the error is rethrown as KDBizException, which saveBatch
            // catches.
            try (TXHandle tx = TX.required();) {
                try {
                    long tempTick = System.currentTimeMillis();
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                    LOG.info(genLogPrefix("override.update") + String.format("batchSize: %s, cost time: %s", needOverrideEntries.size(), (System.currentTimeMillis() - tempTick)));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Runs after a successful save and writes the updated objects into the model's cache. An
        // empty list is passed on as well.
        DefaultValueDBCache.updateDBBatchCacheOfDefaultValue(modelId, dynamicObjects);

        // Override rows report the saved record's id, and skipped rows report that the number does
        // not exist. In OVERRIDENEW mode the skipped rows are the ones retried as inserts.
        List<ImportResultEntry> importEntries = new ArrayList<>(rawOverrideEntries.size());
        for (OverrideResultEntry entry : rawOverrideEntries) {
            if (entry.isNeedOverride()) {
                DynamicObject overrideDy = entry.getOverridDy();
                importEntries.add(ImportResultEntry.success(overrideDy.getLong("id"),overrideDy,entry.getBillWrap().getListIndex()));
            } else {
                importEntries.add(ImportResultEntry.error(ImportMsgUtils.currentNumberNotExists(), entry.getBillWrap().getListIndex()));
            }
        }
        return importEntries;
    }

    private List<OverrideResultEntry> handleAssembleOverrideMemberEntity(List<ImportBillIndexWrap> billDataList) {
        // Matches each row against the cache that initImportContext loaded.
        Map<String, DynamicObject> defaultValues = defaultValueDBCache.getDefaultValuesCache();
        List<OverrideResultEntry> rawOverrideEntries = new ArrayList<>(billDataList.size());
        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            Map<String, Object> data = billIndexWrap.getBill().getData();
            // The lookup key is dimensionnum, an underscore and usedinmenu. For example, "D1" and
            // "M" give "D1_M". A matching record is overridden only when its creator is the
            // current user. Otherwise, including when another user created it, the row is skipped.
            DynamicObject existRecordDy = defaultValues.get(data.get("dimensionnum") + "_" + data.get("usedinmenu"));
            // 已存在且由当前用户创建的默认值记录
            if(existRecordDy != null && RequestContext.get().getCurrUserId() == existRecordDy.getDynamicObject("creatorid").getLong("id")) {
                this.assemMemberTree(billIndexWrap.getBill(), existRecordDy, false);
                rawOverrideEntries.add(new OverrideResultEntry(billIndexWrap, null, null, existRecordDy, true));
            } else {
                rawOverrideEntries.add(OverrideResultEntry.isSkip(billIndexWrap));
            }
        }
        return rawOverrideEntries;
    }

    /**
     * Builds new default-value objects, saves them in one transaction, updates the cache, and
     * returns one result per built entry.
     */
    private List<ImportResultEntry> insertNewBatch(List<ImportBillIndexWrap> billDataList) {
        if (CollectionUtils.isEmpty(billDataList))
            return Collections.EMPTY_LIST;

        long packDataTick = System.currentTimeMillis();
        // Each wrap becomes one PersistEntry through chunked assembly. The results loop below uses
        // each entry's wrap index.
        List<PersistEntry> persistEntries = BatchProcessHelper.batchHandle(billDataList, 2000, 500,
                x -> handleAssembleNewMemberEntity(x), null, BatchProcessHelper.Scene.CPU);
        LOG.info(genLogPrefix("insert.packData") + String.format("batchSize: %s, cost time: %s", billDataList.size(), (System.currentTimeMillis() - packDataTick)));

        try (TXHandle tx = TX.required();) {
            try {
                DynamicObject[] dynamicObjects = new DynamicObject[persistEntries.size()];
                int i = 0;
                for (PersistEntry persistEntry : persistEntries) {
                    dynamicObjects[i] = persistEntry.getMemberTreeDy();
                    i++;
                }
                // Every object here comes from newDynamicObject for bcm_defaultvalue, so the type
                // of the first one applies to the whole array. An empty array skips the save.
                if (dynamicObjects.length > 0)
                    SaveServiceHelper.save(dynamicObjects[0].getDynamicObjectType(), dynamicObjects);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // The cache is updated only after the transaction block has finished without throwing.
        DefaultValueDBCache.updateDBBatchCacheOfDefaultValue(modelId, persistEntries.stream().map(PersistEntry::getMemberTreeDy).collect(Collectors.toList()));

        List<ImportResultEntry> resultEntries = new ArrayList<>(billDataList.size());
        for (int i = 0; i < persistEntries.size(); i++) {
            DynamicObject memberTreeDy = persistEntries.get(i).getMemberTreeDy();
            int billListIndex = persistEntries.get(i).getBillWrap().getListIndex();
            long curSucId = memberTreeDy.getLong("id");
            // Each object's id is read after the save, and an id of zero is reported as an insert
            // failure for that row.
            if (curSucId == 0) {
                resultEntries.add(ImportResultEntry.error(ImportMsgUtils.unexpectedInsertFail(), billListIndex));
            } else {
                resultEntries.add(ImportResultEntry.success(curSucId, memberTreeDy, billListIndex));
            }
        }

        return resultEntries;
    }

    /**
     * Creates one new bcm_defaultvalue object for each row and fills it through assemMemberTree
     * with isNew set to true.
     */
    private List<PersistEntry> handleAssembleNewMemberEntity(List<ImportBillIndexWrap> billDataList) {
        List<PersistEntry> persistEntries = new ArrayList<>(billDataList.size());
        for (ImportBillIndexWrap billIndexWrap : billDataList) {
            // newDynamicObject is called once per row, so every row gets a separate object.
            DynamicObject defaultValueDy = BusinessDataServiceHelper.newDynamicObject("bcm_defaultvalue");
            this.assemMemberTree(billIndexWrap.getBill(), defaultValueDy, true);
            persistEntries.add(new PersistEntry(billIndexWrap, defaultValueDy, null));
        }
        return persistEntries;
    }

    /**
     * 组装数据
     *
     * @param bill
     * @param defaultValueDy
     * @param isNew
     */
    public void assemMemberTree(ImportBillData bill, DynamicObject defaultValueDy, boolean isNew) {
        // Copies the row's values onto the record. Both the creation and the modification fields
        // take the same user id and the same Date instance.
        Map<String, Object> data = bill.getData();
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // Only new records get the model, usedinmenu, dimension, scope "1" and the creator fields.
        // The dimension comes from the row's dimensionnum value.
        if (isNew) {
            defaultValueDy.set("model", modelId);
            defaultValueDy.set("usedinmenu", data.get("usedinmenu"));
            defaultValueDy.set("dimension", data.get("dimensionnum"));
            defaultValueDy.set("scope", "1");
            defaultValueDy.set("defaultnumber", data.get("defaultnumber"));
            defaultValueDy.set("defaultvalue", data.get("defaultvalue"));
            defaultValueDy.set("defaultvalueid", data.get("defaultvalueid"));
            defaultValueDy.set("creatorid", currUserId);
            defaultValueDy.set("createdate", date);
            defaultValueDy.set("modifierld", currUserId);
            defaultValueDy.set("modifydate", date);

        } else {
            // An overridden record keeps its model, dimension, menu, scope and creator. Only the
            // default-value fields and the modifier fields change.
            defaultValueDy.set("defaultnumber", data.get("defaultnumber"));
            defaultValueDy.set("defaultvalue", data.get("defaultvalue"));
            defaultValueDy.set("defaultvalueid", data.get("defaultvalueid"));
            defaultValueDy.set("modifierld", currUserId);
            defaultValueDy.set("modifydate", date);
        }
    }

    /**
     * The model is loaded only while it is still null, and a missing model stops the import. The
     * context holder, the cache and the validators are set up each time this method runs.
     */
    private void initImportContext() {
        if (Objects.isNull(this.model)) {
            this.model = getCurrentModel();
            if (Objects.isNull(this.model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst());
            }
            this.modelId = this.model.getLong("id");
        }
        DimensionImportContext context = new DimensionImportContext(this.model, null, this.entityName, ImportHelper.getImportType(ctx),
                this.appId, this.isModelManager, null, null);
        ImportContextHolder.setImportContext(context);
        // The cache is taken for modelId, so the model has to be resolved first.
        defaultValueDBCache = DefaultValueDBCache.getDBBatchCacheOfDefaultValue(modelId);

        validators = new ArrayList<>(10);
        // DefaultValueImportValidator is the only validator in this list.
        validators.add(new DefaultValueImportValidator());
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // Clears the cache that initImportContext obtained.
        defaultValueDBCache.clearDbCache();
    }

    protected DynamicObject getCurrentModel() {
        // This cast expects the BcmModelId option to be a Long. A null or zero id raises the
        // "specify a model first" error.
        Long importModelId = (Long) ctx.getOption().get("BcmModelId");
        if (!Objects.isNull(importModelId) && importModelId != 0L) {
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,number,shownumber", new QFilter("id", "=", importModelId).toArray());
        }
        throw new KDBizException(ImportMsgUtils.specificModelFirst());
    }

    private String genLogPrefix(String operationName) {
        // For example, entity X during the second batch's validation gives "dimension_import::
        // entity: X, batch: 2, operate: validation, ".
        return String.format("dimension_import:: entity: %s, batch: %s, operate: %s, ", entityName, curBatch, operationName);
    }

    protected void beforeValidation(List<ImportBillData> importedBills) {
        // Only NEW, OVERRIDE and OVERRIDENEW attach ids. Any other type leaves the rows unchanged.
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
                break;
        }
    }

    private void updateWithNewId(List<ImportBillData> newBills) {
        if (CollectionUtils.isEmpty(newBills))
            return;
        // Asks for one id per row and assigns them in list order, so row j gets ids[j].
        long[] ids = DBServiceHelper.genLongIds(entityName, newBills.size());
        for (int j = 0; j < newBills.size(); j++) {
            RowDataExtUtil.addId(newBills.get(j), ids[j]);
        }
    }

    private void updateWithExistId(List<ImportBillData> existBills, boolean isOverrideNew) {
        if (CollectionUtils.isEmpty(existBills))
            return;

        // Existing records are queried fresh for the model. They are matched on the row's
        // dimension and usedinmenu, joined by an underscore.
        Map<String, DynamicObject> defaultValueEntities = ImportHelper.queryDefaultValueEntities(modelId);
        existBills.forEach(x -> {
            JSONObject data = x.getData();
            String dimension = data.getString("dimension");
            String usedinmenu = data.getString("usedinmenu");

            String key = dimension + "_" + usedinmenu;
            if(defaultValueEntities.containsKey(key)) {
                // A matching row carries the existing record's id, and the record itself is
                // attached as well.
                RowDataExtUtil.addId(x, defaultValueEntities.get(key).getLong("id"));
                RowDataExtUtil.addExistingRecord(x, defaultValueEntities.get(key));
            } else {
                // When there is no match, OVERRIDENEW gives the row a new global id for the insert
                // it may need. Plain OVERRIDE marks the row with id zero.
                if (isOverrideNew) {
                    RowDataExtUtil.addId(x, DBServiceHelper.genGlobalLongId());
                } else {
                    RowDataExtUtil.addId(x, 0L);
                }
            }
        });
    }

    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
        // A failure in one row becomes that row's message, so the output always has one entry per
        // input row, in the same order.
        for (int i = 0; i < bills.size(); i++) {
            try {
                billValidateResults.add(validateBillData(bills.get(i)));
            } catch (Exception e) {
                LOG.error("Failed to validate bill: " + bills.get(i).getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage()));
            }
        }
        return billValidateResults;
    }

    protected Optional<String> validateBillData(ImportBillData billData) {
        // Validators run in list order and the first failure message is returned. An exception
        // thrown by a validator becomes a formatted exception message. Empty means the row passed.
        for (IDimensionImportValidator validator : validators) {
            try {
                Optional<String> failedMsg = validator.validate(billData);
                if (!failedMsg.isPresent()) {
                    continue;
                }
                return failedMsg;
            } catch (Exception e) {
                LOG.error("Failed to import on exception:" + e.getMessage(), e);
                return Optional.of(String.format(ResManager.loadKDString("引入异常为%s：", "DimDefaultValueBatchImport_0", "fi-bcm-formplugin", new Object[0]), e));
            }
        }
        return Optional.empty();
    }

    @Override
    protected void filterFromLeftRowDatas(List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        //每个维度只取首次出现的一条放入当前批次，批次为空时至少取一条
        Iterator<ImportBillData> leftRowdataIter = leftRowdatas.iterator();
        // Moves a leftover row into the batch only when its dimension is not yet in curBatchDims.
        // For example, leftovers with dimensions A, A and B move the first A and B, and the second
        // A waits for a later batch.
        while (leftRowdataIter.hasNext()) {
            ImportBillData billdata = leftRowdataIter.next();
            if (!curBatchDims.contains(billdata.getData().getString("dimension"))) {
                curBatchDims.add(billdata.getData().getString("dimension"));
                rowdatas.add(billdata);
                leftRowdataIter.remove();
            }
        }
        // If no row was moved and the batch is still empty, the first leftover row is taken
        // anyway, so every call adds at least one row while rows remain.
        if (rowdatas.isEmpty() && !leftRowdatas.isEmpty()) {
            rowdatas.add(leftRowdatas.remove(0));
        }
    }
}
