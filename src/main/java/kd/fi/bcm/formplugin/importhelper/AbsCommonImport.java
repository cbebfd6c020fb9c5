/*
 * Imports batches of rows into the entity named by the import context, checks each row and saves
 * the rows that pass. For each batch, save first gives every row an id, either a fresh one or the
 * id of a matching stored record, depending on the import type. It then validates the rows, logs
 * and removes the ones that fail, and saves the rest by import type, each write in its own new
 * transaction. Errors come back as a map from row id to message and are merged into per-row
 * BillResult entries. After the whole import, importData writes one operation log entry whose
 * result depends on the shared success flag. Subclasses supply row validation, lookup of the
 * stored record, and building of the objects to insert or update.
 */
package kd.fi.bcm.formplugin.importhelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

import org.apache.commons.lang3.CharUtils;

public abstract class AbsCommonImport extends BatchImportPlugin implements IImportPlugin {

    private static final Log log = LogFactory.getLog(AbsCommonImport.class);

    /**
     * Set from the bill form id in setContext, so setContext must run before save; used for id
     * generation, log prefixes and the operation log.
     */
    protected String entityName;

    /**
     * Key in each row's data that holds the record id; the same id is the key of the error maps
     * returned by the save methods.
     */
    protected static final String EXT_ID = "id";

    /**
     * Key in a row's data holding the stored record found by getDbOld; whether this key is present
     * decides update versus insert in saveOverride and saveOverrideNew.
     */
    protected static final String EXT_EXISTING_RECORD = "existingRecordDy";

    /**
     * Set to true in save once any batch saves at least one row without error; nothing resets it,
     * so it stays true for the rest of this plugin instance and decides the operation log result.
     */
    private boolean success = false;

    /**
     * Passed together with BATCH_THRESHOLD to BatchProcessHelper.batchHandle when save validates
     * the rows.
     */
    public static final int BATCH_SINGLE = 100;

    public static final int BATCH_THRESHOLD = 200;

    private String getResultMessage() {
        if (success) {
            return ResManager.loadKDString("成功", "AbsCommonImport_3", "fi-bcm-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("失败", "AbsCommonImport_4", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationImport() {
        return ResManager.loadKDString("导入", "AbsCommonImport_5", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 获取批量导入默认主键，默认是id
     */
    public String getDefaultKeyFields() {
        return "id";
    }

    /**
     * Keeps only the parent's option whose value is "id", so id is the only override field
     * offered; the list is empty if the parent has no such option.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> onlyNumberShow = new ArrayList<>(10);
        for (ComboItem item : super.getOverrideFieldsConfig()) {
            if ("id".equals(item.getValue())) {
                onlyNumberShow.add(item);
            }
        }
        return onlyNumberShow;
    }

    @Override
    protected int getBatchImportSize() {
        return 1000;
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // Captures the bill form id right after the parent stores the context.
        super.setContext(rc, ctx, startArgs);
        entityName = ctx.getBillFormId();
        return this;
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        return new DefaultOperate();
    }

    /**
     * Each row is validated on its own. An exception becomes that row's error message instead of
     * stopping the batch. When the message is null, the exception text is used instead, so such a
     * row still fails.
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        // One result per row, in the same order as bills; an empty Optional means the row passed.
        List<Optional<String>> billValidateResults = new ArrayList<>(bills.size());
        for (ImportBillData bill : bills) {
            try {
                billValidateResults.add(validateBillData(bill));
            } catch (Exception e) {
                log.error("Failed to validate bill: " + bill.getData() + " for " + e.getMessage(), e);
                billValidateResults.add(Optional.of(e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        return billValidateResults;
    }

    /**
     * Returns a message for an invalid row and empty for a valid one; it runs after
     * beforeValidation, so the row data already has its id and, for matched rows, its stored
     * record.
     */
    protected abstract Optional<String> validateBillData(ImportBillData bill);


    @Override
    protected void importData() {
        // Any Throwable from the framework import is logged and swallowed, so afterImport always
        // writes the operation log.
        try {
            super.importData();
        } catch (Throwable e) {
            log.error("absCommonImport error", e);
        }
        afterImport();

    }

    protected void afterImport() {

        // The app id comes from the import context, the model id from the "BcmModelId" option, and
        // the result text from the success flag.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo();
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(ctx.getAppId()).getId());
        OperationLogUtil.buildLogInfo(logInfo, getOperationImport(), getResultMessage(), LongUtil.toLong(ctx.getOption().get("BcmModelId")), entityName);
        OperationLogUtil.writeOperationLog(logInfo);

    }


    /**
     * 对于校验通过的调用{@link #saveBatch(List)}批量保存
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Number of rows received, recorded before failed rows are removed, so the validation log
        // shows the full batch size.
        int batchSize = rowdatas.size(); // 当前导入批量
        long sTick = System.currentTimeMillis();
        try {
            // process before all validations
            beforeValidation(rowdatas);

            // validation process
            List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowdatas, BATCH_THRESHOLD, BATCH_SINGLE, this::validateBatchBills, null, BatchProcessHelper.Scene.CPU);
            List<BillResult> savedBillResults = new ArrayList<>(16);
            List<ImportBillData> validatedBillData = new ArrayList<>(16);
            // An explicit iterator lets failed rows be removed from rowdatas while walking it, so
            // the caller's list ends up holding only rows that passed.
            Iterator<ImportBillData> rowDataIter = rowdatas.iterator();
            int index = 0;
            int validIndex = 0;
            while (rowDataIter.hasNext()) {
                ImportBillData data = rowDataIter.next();
                // Results are read by position, so allValidateResults must line up with rowdatas;
                // index counts every row, validIndex counts only rows that pass.
                Optional<String> validMsg = allValidateResults.get(index);
                if (validMsg.isPresent()) {
                    logger.log(data.getStartIndex(), validMsg.get()).fail();
                    // remove from origin list
                    rowDataIter.remove();
                } else {
                    // add to validated data for processing
                    validatedBillData.add(data);
                    // add to validated result
                    BillResult result = new BillResult();
                    // Example: rows A fails, B passes, C passes gives B index 0 and C index 1,
                    // their positions in validatedBillData.
                    result.setIndex(validIndex++);
                    result.setNumber(data.getData().getString("number"));
                    result.setSucess(true);
                    result.setData(data.getData());
                    // The id written by beforeValidation; it is matched against the keys of the
                    // error map returned by saveBatch.
                    result.setId(data.getData().get(EXT_ID));
                    savedBillResults.add(result);
                }
                index++;
            }
            log.info(genLogPrefix("validation") + String.format("batchSize: %s, cost time: %s", batchSize, (System.currentTimeMillis() - sTick)));
            long duTick = System.currentTimeMillis();
            ApiResult apiResult = new ApiResult();
            if (!validatedBillData.isEmpty()) {
                Map<Object, String> errResult = saveBatch(validatedBillData);
                // Example: 5 rows validated with 2 errors sets success; 5 errors leaves it as it
                // was, so a batch where every row fails does not flip the flag.
                if (!Objects.equals(errResult.size(), validatedBillData.size())) {
                    success = true;
                }
                if (!CollectionUtils.isEmpty(errResult)) {
                    savedBillResults.forEach(t -> {
                        // Rows are matched to errors by id equality, so an error counts only when
                        // its key equals the id stored in the row data.
                        if (Objects.nonNull(errResult.get(t.getId()))) {
                            t.setSucess(false);
                            t.setMessage(errResult.get(t.getId()));
                        }
                    });

                    // Marked as failed when any row failed to save; otherwise the result keeps the
                    // ApiResult default.
                    apiResult.setSuccess(false);
                }
            }
            log.info(genLogPrefix("dataUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - duTick)));
            long puTick = System.currentTimeMillis();

            // Skipped for a dry run; exceptions from the hook are logged so that the results built
            // so far are still returned.
            if (!ImportContextHolder.isDryRun())
                try {
                    afterSaveBatch(validatedBillData, savedBillResults);
                } catch (Exception e) {
                    log.error("afterImport error: ", e);
                }
            List<Map<String, Object>> apiResultData = new ArrayList<>(10);
            savedBillResults.forEach(t -> apiResultData.add(t.toMap()));

            apiResult.setData(apiResultData);
            log.info(genLogPrefix("postUpdated") + String.format("size: %s, cost time: %s", validatedBillData.size(), (System.currentTimeMillis() - puTick)));
            return apiResult;
        } finally {
            // Runs even when validation or saving throws, so the total time of the batch is always
            // logged.
            log.info(genLogPrefix("finished") + String.format("cost: %s", (System.currentTimeMillis() - sTick)));
        }
    }

    /**
     * Hook with no default behavior; it receives the validated rows and their results, including
     * rows that saveBatch marked as failed.
     */
    protected void afterSaveBatch(List<ImportBillData> validatedBillData, List<BillResult> resultEntries) {

    }

    /**
     * batch to save
     */
    protected Map<Object, String> saveBatch(List<ImportBillData> billDataList) {
        // Picks the save strategy from the import type in the context; any other type throws
        // KDBizException, which save does not catch.
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);

        switch (importType) {
            case NEW:
                return saveNew(billDataList);
            case OVERRIDE:
                return saveOverride(billDataList);
            case OVERRIDENEW:
                return saveOverrideNew(billDataList);
            default:
                throw new KDBizException(ResManager.loadKDString("导入类型有误。", "AbsCommonImport_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    protected String genLogPrefix(String operationName) {
        // Example: entity "bcm_x" and operation "validation" give "common_import:: entity: bcm_x,
        // operate: validation, ".
        return String.format("common_import:: entity: %s, operate: %s, ", entityName, operationName);
    }


    private void beforeValidation(List<ImportBillData> rowdatas) {
        // Both override types look up stored records and give unmatched rows fresh ids, so every
        // row has an id before validation.
        ImportOperateType importType = ImportHelper.getImportType(this.ctx);
        switch (importType) {
            case NEW:
                // assign new ids
                updateWithNewId(rowdatas);
                break;
            case OVERRIDE:
                // update with exist record id; unmatched rows get a new id as their own error key
                updateWithExistId(rowdatas, true);
                break;
            case OVERRIDENEW:
                // update with exist id or create new id
                updateWithExistId(rowdatas, true);
                break;
        }
    }

    // update id
    protected void updateWithExistId(List<ImportBillData> rowdatas, boolean addNew) {
        // Rows without a stored record are gathered so that all their ids come from a single
        // genLongIds call; with addNew false they keep whatever id they already had.
        List<ImportBillData> newDataList = Lists.newArrayListWithCapacity(16);
        for (ImportBillData rowData : rowdatas) {
            Optional<DynamicObject> dbOld = getDbOld(rowData);
            if (dbOld.isPresent()) {
                // The matched row takes the stored record's id, so the later save targets that
                // record, and the record itself is kept under EXT_EXISTING_RECORD.
                rowData.getData().put(EXT_ID, dbOld.get().get(EXT_ID));
                rowData.getData().put(EXT_EXISTING_RECORD, dbOld.get());
            } else {
                if (addNew) {
                    newDataList.add(rowData);
                }
            }
        }

        if (!CollectionUtils.isEmpty(newDataList)) {
            updateWithNewId(newDataList);
        }
    }

    protected abstract Optional<DynamicObject> getDbOld(ImportBillData rowData);


    protected void updateWithNewId(List<ImportBillData> rowdatas) {
        if (CollectionUtils.isEmpty(rowdatas)) {
            return;
        }
        // One id is requested per row, and ids[j] goes to row j, so the array size equals the list
        // size; an empty list returns early.
        long[] ids = DBServiceHelper.genLongIds(entityName, rowdatas.size());
        for (int j = 0; j < rowdatas.size(); j++) {
            rowdatas.get(j).getData().put(EXT_ID, ids[j]);
        }
    }

    /***
     * build msg
     */
    public static String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple) {
        // Keeps only stack frames from kd.fi.bcm classes; in simple mode each frame is rendered as
        // file name and line number, such as "X.java:42".
        List<String> stackMsgs = Arrays.stream(e.getStackTrace())
                .filter(ele -> ele.getClassName().startsWith("kd.fi.bcm"))
                .map(ele -> isSimple ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString())
                .collect(Collectors.toList());
        // A limit of zero or less keeps every frame; for example, a limit of 2 with 5 matching
        // frames keeps the first 2.
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }
        // Layout: the unexpected-error text, the exception message, the request trace id in
        // brackets, then the frames joined by commas.
        return String.format("%s %s[%s] %s", ImportMsgUtils.unexpectedError(), e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
    }

    /**
     * 将每条数据的id映射到异常信息
     */
    protected Map<Object, String> buildErrorMap(List<ImportBillData> billDataList, Exception e, Map<Object, String> errorMap) {
        // One exception fails the whole list, so every row gets the same message, with up to two
        // short frames, keyed by its EXT_ID value.
        for (ImportBillData t : billDataList) {
            errorMap.put(t.getData().get(EXT_ID), buildExceptionMsg(e, 2, true));
        }
        return errorMap;
    }

    protected Map<Object, String> buildErrorMap(DynamicObject[] dys, Exception e, Map<Object, String> errorMap) {
        for (DynamicObject t : dys) {
            // Same as the row variant, but the key is read with getLong from each built object.
            errorMap.put(t.getLong(EXT_ID), buildExceptionMsg(e, 2, true));
        }
        return errorMap;
    }

    /**
     * build bills to insert
     */
    protected abstract DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList);


    /**
     * build bills to update
     */
    protected abstract DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList);

    /**
     * 数据都是新增的
     */
    protected Map<Object, String> saveNew(List<ImportBillData> billDataList) {
        // Every row goes through one insert attempt; a failure marks all of them with the same
        // error.
        return batchInsert(billDataList, Maps.newHashMapWithExpectedSize(16));
    }


    /**
     * 数据有的更新，没有剩下的追加 override and new
     */
    protected Map<Object, String> saveOverrideNew(List<ImportBillData> billDataList) {
        // Rows that carry a stored record are updated and the rest inserted; the update runs
        // first, and each runs in its own new transaction, so a failed insert does not undo a
        // successful update.
        List<ImportBillData> needInsert = Lists.newArrayListWithCapacity(16);
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        for (ImportBillData billData : billDataList) {
            if (Objects.nonNull(billData.getData().get(EXT_EXISTING_RECORD))) {
                needUpdate.add(billData);
            } else {
                needInsert.add(billData);
            }
        }
        Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        batchUpdate(needUpdate, errorMap);
        batchInsert(needInsert, errorMap);
        return errorMap;
    }


    /**
     * override only, 数据只更新已有的，未找到匹配记录的记为失败
     */
    protected Map<Object, String> saveOverride(List<ImportBillData> billDataList) {
        List<ImportBillData> needUpdate = Lists.newArrayListWithCapacity(16);
        Map<Object, String> errorMap = Maps.newHashMapWithExpectedSize(16);
        for (ImportBillData billData : billDataList) {
            if (Objects.nonNull(billData.getData().get(EXT_EXISTING_RECORD))) {
                needUpdate.add(billData);
            } else {
                // Rows with no matching record are never written; the error is keyed by the fresh
                // id that beforeValidation gave them, so save can find the matching BillResult.
                errorMap.put(billData.getData().getLong(EXT_ID), ResManager.loadKDString("未找到匹配记录不更新。", "AbsCommonImport_2", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return batchUpdate(needUpdate, errorMap);
    }

    /**
     * errorMap 既是入参也是出参
     */
    protected Map<Object, String> batchUpdate(List<ImportBillData> billDataList, Map<Object, String> errorMap) {
        // An empty list opens no transaction and returns the incoming map unchanged.
        if (CollectionUtils.isEmpty(billDataList)) {
            return errorMap;
        }

        // A new transaction per call; on failure it is marked for rollback, and every row in the
        // list is reported with the same error before the handle closes.
        try (TXHandle tx = TX.requiresNew("updateBatch")) {
            try {
                batchUpdateDBOpt(billDataList);
            } catch (Exception e) {
                log.error("update_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return buildErrorMap(billDataList, e, errorMap);
            }
        }
        return errorMap;
    }

    /**
     * errorMap 既是入参也是出参
     */
    protected Map<Object, String> batchInsert(List<ImportBillData> billDataList, Map<Object, String> errorMap) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return errorMap;
        }

        // Mirrors batchUpdate: one new transaction per call, with rollback marked and every row
        // reported if the insert throws.
        try (TXHandle tx = TX.requiresNew("insertBatch")) {
            try {
                batchInsertDBOpt(billDataList);
            } catch (Exception e) {
                log.error("insert_import_submit rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                return buildErrorMap(billDataList, e, errorMap);
            }
        }
        return errorMap;
    }


    protected void batchInsertDBOpt(List<ImportBillData> billDataList) {
        // The subclass builds the objects, and they are saved in one SaveServiceHelper call; any
        // exception reaches batchInsert, which turns it into per-row errors.
        DynamicObject[] dys = buildInsertDynamicObject(billDataList);
        SaveServiceHelper.save(dys);
    }


    protected void batchUpdateDBOpt(List<ImportBillData> billDataList) {
        // Same flow as batchInsertDBOpt, using the objects built for update.
        DynamicObject[] dys = buildUpdateDynamicObject(billDataList);
        SaveServiceHelper.save(dys);

    }


    /**
     * Opens the batch import start form as a modal dialog with one enabled plugin given by its
     * fully qualified class name. It passes the entity as both bill form and permission entity,
     * the calling view's app id for service and permission checks, the report type index, the
     * model id and the list name; closeCallBack is handed to the opened form.
     */
    public static void invokeOperation(final String entityName, String pluginPath, CloseCallBack closeCallBack, Object modelId, ApplicationTypeEnum type, IFormView view, String listName) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        // ClassName with package
        plugin.put("ClassName", pluginPath);
        boolean enabled = true;
        plugin.put("Enabled", enabled);
        plugin.put("rowKey", null);
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("RealPermissionEntityId", entityName);
        showParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getAppId());
        showParameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getAppId());
        showParameter.setCustomParam("reporttype", type.getOIndex());
        showParameter.setCustomParam("modelid", modelId);
        showParameter.setCustomParam("ListName", listName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    protected static String getPermKey(List<String> strs) {
        // Joins the values with the system split character in list order, so the same values in a
        // different order give a different key.
        return String.join(CharUtils.toString(SystemSeparatorChar.S_SPLIT), strs);
    }

    /**
     * Takes the value of each key in order, reading it from a DynamicObject when isDyObj is true
     * and from the import row otherwise, and joins the values into one key.
     */
    protected static String getPermKey(Object obj, boolean isDyObj, List<String> keys) {
        List<String> permKeyValue = Lists.newArrayListWithExpectedSize(8);
        for (String pk : keys) {
            if (isDyObj) {
                permKeyValue.add(((DynamicObject) obj).getString(pk));
            } else {
                permKeyValue.add(ImportHelper.getImportBillProp((ImportBillData) obj, pk).toString());
            }
        }

        return getPermKey(permKeyValue);
    }
}
