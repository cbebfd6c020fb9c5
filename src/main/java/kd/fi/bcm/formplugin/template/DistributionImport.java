/*
 * Imports distribution rules that link one model's templates to organization members or to custom
 * property values, accepting only the override and override-new import modes. Before saving,
 * prepareData fills shared lookup maps: templates by number, the entity dimension's custom
 * properties and values, and existing rules keyed by custom flag, member or value number, scope
 * and template number. save validates rows in batches, drops failed rows, and saveDb either
 * updates matching rules or, in override-new mode, creates one rule per template id with that
 * number, saved in a new transaction. Afterwards task status is refreshed for the affected
 * template ids, the lookup maps are cleared, and importData writes an operation log entry.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.impexport.BillResult;

public class DistributionImport extends BatchImportPlugin {
    /**
     * Same values as the literals 200 and 100 passed to BatchProcessHelper.batchHandle in save.
     */
    public static final int BATCH_SINGLE = 100;
    public static final int BATCH_THRESHOLD = 200;
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DistributionImport.class);
    private static final String DATATYPE = "dataType";
    private static final String ISCUSTOM = "isCustom";
    /**
     * Set to true in save once any kept row saves without error, and read by getResultMessage for
     * the operation log; clear does not reset it.
     */
    private boolean success = false;
    private Long modelId;
    private String modelNumber;
    /**
     * Template number to every id of a common-type template with that number in the model; one
     * number can map to several ids, and save and saveDb expand a row to all of them.
     */
    private Map<String, Set<Long>> allVersiontemplates = new HashMap(16);
    /**
     * Custom property number to its query row (id, number, name) for the model's entity dimension;
     * a repeated number keeps the last row loaded.
     */
    private Map<String, DynamicObject> dpMap = new HashMap(16);
    /**
     * Custom property value number to its query row (id, number, name), filled the same way as
     * dpMap.
     */
    private Map<String, DynamicObject> dpValueMap = new HashMap(16);

    /**
     * Existing rules grouped by key (isCustom, (member or value number, scope), template number);
     * e.g. an organization rule for "E01" with scope 2 on template "T01" is stored under (false,
     * ("E01", 2), "T01").
     */
    private Map<Tuple<Boolean, Pair<String, Integer>, String>, List<DynamicObject>> disMap = new HashMap(16);


    private String getResultMessage() {
        if (success) {
            return ResultStatusEnum.SUCCESS.getName();
        }
        return ResultStatusEnum.FAIL.getName();
    }

    /**
     * Empties the lookup maps at the end of afterSaveBatch; prepareData only adds entries, so
     * without this stale entries would carry into the next batch.
     */
    private void clear() {
        disMap.clear();
        allVersiontemplates.clear();
        dpMap.clear();
        dpValueMap.clear();
    }

    /**
     * Localized operation name recorded in the operation log.
     */
    private String getOperationImport() {
        return ResManager.loadKDString("导入", "DistributionImport_0", "fi-bcm-formplugin", new Object[0]);
    }

    public DistributionImport() {
    }

    /**
     * Keeps only the "id" item from the parent's override key options, so rows can be matched only
     * by id, in line with getDefaultKeyFields.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> onlyNumberShow = new ArrayList(10);
        Iterator iterator = super.getOverrideFieldsConfig().iterator();
        while (iterator.hasNext()) {
            ComboItem item = (ComboItem) iterator.next();
            if ("id".equals(item.getValue())) {
                onlyNumberShow.add(item);
            }
        }
        return onlyNumberShow;
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    @Override
    protected void importData() throws Throwable {
        // Only override and override-new are accepted; any other mode throws before anything is
        // imported.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        if (ImportOperateType.OVERRIDE == importType || ImportOperateType.OVERRIDENEW == importType) {
            // Errors from the parent import are logged and swallowed so that the operation log
            // below is still written, with the result taken from the success flag.
            try {
                super.importData();
            } catch (Throwable e) {
                log.error("DistributionImport error :", e);
            }

            AppLogInfo logInfo = OperationLogUtil.buildLogInfo();
            logInfo.setBizAppID(AppMetadataCache.getAppInfo(ctx.getAppId()).getId());
            // The log entry names the model from the "BcmModelId" option and the
            // bcm_distributionentity entity.
            OperationLogUtil.buildLogInfo(logInfo, getOperationImport(), getResultMessage(), LongUtil.toLong(ctx.getOption().get("BcmModelId")), "bcm_distributionentity");
            OperationLogUtil.writeOperationLog(logInfo);

        } else {
            throw new KDBizException(ResManager.loadKDString("导入类型有误。", "DistributionImport_11", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // Runs after the parent step and fills the lookup maps that validateBillData and saveDb
        // read.
        prepareData();
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult apiResult = new ApiResult();
        List<Long> templateIds = new ArrayList(16);
        // Results are read below by the same index as rowdatas, so each Optional must line up with
        // its row; a present value is the failure message.
        List<Optional<String>> allValidateResults = BatchProcessHelper.batchHandle(rowdatas, 200, 100, this::validateBatchBills, null, BatchProcessHelper.Scene.CPU);
        List<BillResult> savedBillResults = new ArrayList(16);
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        int index = 0;
        int validIndex = 0;
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            Optional<String> validMsg = allValidateResults.get(index);
            if (validMsg.isPresent()) {
                // Failed rows are logged at their start index and removed from rowdatas so that
                // batchSave only sees valid rows.
                logger.log(importBillData.getStartIndex(), validMsg.get()).fail();
                iterator.remove();
            } else {
                String templateNumber = ImportHelper.getImportBillProp(importBillData, "template.number").toString();
                BillResult result = new BillResult();
                // validIndex counts only kept rows while index counts every row; e.g. if row 0
                // fails and row 1 passes, row 1 gets result index 0.
                result.setIndex(validIndex++);
                result.setNumber(templateNumber);
                result.setSucess(true);
                result.setData(importBillData.getData());
                // This id was set during validation: the existing rule's id or a newly generated
                // one, and errResult is keyed by it.
                result.setId(importBillData.getData().getLong("id"));
                savedBillResults.add(result);
                // Each valid row adds all ids of its template number, so rows sharing a template
                // add the same ids more than once.
                Set<Long> ids = allVersiontemplates.get(templateNumber);
                if (ids != null) {
                    templateIds.addAll(ids);
                }
            }
            index++;
        }
        if (!rowdatas.isEmpty()) {
            Map<Long, String> errResult = batchSave(rowdatas, templateIds);
            afterSaveBatch(templateIds);
            // The import counts as successful when at least one kept row has no save error.
            if (savedBillResults.stream().anyMatch(t -> !errResult.containsKey(t.getId()))) {
                success = true;
            }
            // Rows whose id has an error message are marked failed with that message, and the
            // whole result is marked unsuccessful.
            if (!errResult.isEmpty()) {
                savedBillResults.forEach(t -> {
                    String message = errResult.get(t.getId());
                    if (message != null) {
                        t.setSucess(false);
                        t.setMessage(message);
                    }
                });
                apiResult.setSuccess(false);
            }
        }
        List<Map<String, Object>> apiResultData = new ArrayList(10);
        savedBillResults.forEach(t -> {
            apiResultData.add(t.toMap());
        });
        apiResult.setData(apiResultData);
        return apiResult;
    }

    /**
     * Generates one new id per bill up front and hands them out by position; the finally block
     * advances the position even when validation throws, so later bills keep their matching id.
     */
    private List<Optional<String>> validateBatchBills(List<ImportBillData> bills) {
        List<Optional<String>> billValidateResults = new ArrayList(bills.size());
        long[] ids = DBServiceHelper.genLongIds("bcm_distributionentity", bills.size());
        int index = 0;
        for (Iterator billIterator = bills.iterator(); billIterator.hasNext(); ) {
            ImportBillData bill = (ImportBillData) billIterator.next();
            try {
                billValidateResults.add(this.validateBillData(bill, ids[index]));
            } catch (Exception e) {
                DistributionImport.log.error("Failed to validate distribution bill: " + bill.getData() + " for " + e.getMessage(), e);
                // An exception becomes the row's failure message instead of stopping the rest of
                // the batch.
                billValidateResults.add(Optional.of(e.getMessage()));
            } finally {
                ++index;
            }
        }

        return billValidateResults;
    }

    /**
     * Checks run in order and the first failure returns its message; when all pass, the bill data
     * gets isCustom, id and dataType, which saveDb relies on.
     */
    private Optional<String> validateBillData(ImportBillData bill, long id) {
        String templateNumber = ImportHelper.getImportBillProp(bill, "template.number").toString();
        if (StringUtils.isEmpty(templateNumber)) { //模板编码
            return Optional.of(ResManager.loadKDString("模板编码不能为空。", "DistributionImport_1", "fi-bcm-formplugin", new Object[0]));
        }
        if (allVersiontemplates.get(templateNumber) == null) { //模板编码
            return Optional.of(String.format(ResManager.loadKDString("编码为%s模板在当前体系不存在。", "DistributionImport_2", "fi-bcm-formplugin", new Object[0]), templateNumber));
        }

        String memrangdecombo = ImportHelper.getImportBillProp(bill, "memrangdecombo").toString();
        if (StringUtils.isEmpty(memrangdecombo)) { //组织范围
            return Optional.of(ResManager.loadKDString("组织范围不能为空。", "DistributionImport_3", "fi-bcm-formplugin", new Object[0]));
        }
        // The scope must be a String that parses to an int RangeEnum recognizes; non-numeric text
        // throws NumberFormatException, which validateBatchBills reports as the row's message.
        if (!(ImportHelper.getImportBillProp(bill, "memrangdecombo") instanceof String) || RangeEnum.getTempDistributeRangeByVal(Integer.parseInt(memrangdecombo)) == null) {
            return Optional.of(String.format(ResManager.loadKDString("组织范围%s不合法。", "DistributionImport_4", "fi-bcm-formplugin", new Object[0]), memrangdecombo));
        }
        String effectway = ImportHelper.getImportBillProp(bill, "effectway").toString();
        if (StringUtils.isEmpty(effectway)) {
            return Optional.of(ResManager.loadKDString("适用例外不能为空。", "DistributionImport_13", "fi-bcm-formplugin", new Object[0]));
        }
        // The effect way must parse to an int that DisEffectWayEnum recognizes; non-numeric text
        // throws and is reported the same way.
        if (!(ImportHelper.getImportBillProp(bill, "memrangdecombo") instanceof String) || DisEffectWayEnum.getDisEffectWayEnum(Integer.parseInt(effectway)) == null) {
            return Optional.of(String.format(ResManager.loadKDString("适用例外%s不合法。", "DistributionImport_14", "fi-bcm-formplugin", new Object[0]), effectway));
        }
        String dpNumber = ImportHelper.getImportBillProp(bill, "definedproperty.number").toString();
        String dpValueNumber = ImportHelper.getImportBillProp(bill, "definedpropertyvalue.number").toString();
        String orgNumber = ImportHelper.getImportBillProp(bill, "entity.number").toString();
        // A row is a custom-property rule only when the organization number is blank and a
        // property or value number is given, so a row with both an organization and a property is
        // an organization rule; e.g. entity "", property "P1", value "" is custom and then fails
        // on the empty value.
        boolean isDp = StringUtils.isEmpty(orgNumber) && (StringUtils.isNotEmpty(dpNumber) || StringUtils.isNotEmpty(dpValueNumber));
        boolean isCustom = false;

        if (isDp) {
            isCustom = true;
            // The flag is written before the checks, so saveDb can read it for every row that
            // passes.
            bill.getData().put(ISCUSTOM, isCustom);
            if (StringUtils.isEmpty(dpNumber)) { //自定义属性编码
                return Optional.of(ResManager.loadKDString("自定义属性编码不能为空。", "DistributionImport_5", "fi-bcm-formplugin", new Object[0]));
            }
            if (dpMap.get(dpNumber) == null) { //自定义属性编码
                return Optional.of(String.format(ResManager.loadKDString("编码为%s自定义属性在当前体系不存在。", "DistributionImport_6", "fi-bcm-formplugin", new Object[0]), dpNumber));
            }
            if (StringUtils.isEmpty(dpValueNumber)) {
                return Optional.of(ResManager.loadKDString("自定义属性值编码不能为空。", "DistributionImport_7", "fi-bcm-formplugin", new Object[0]));
            }
            if (dpValueMap.get(dpValueNumber) == null) {
                return Optional.of(String.format(ResManager.loadKDString("编码为%s自定义属性值在当前体系不存在。", "DistributionImport_8", "fi-bcm-formplugin", new Object[0]), dpValueNumber));
            }

        } else {
            bill.getData().put(ISCUSTOM, isCustom);
            if (StringUtils.isEmpty(orgNumber)) {
                return Optional.of(ResManager.loadKDString("组织编码不能为空。", "DistributionImport_9", "fi-bcm-formplugin", new Object[0]));
            }
            // MemberReader returns the NotFoundTreeNode sentinel for an unknown number, so the
            // comparison is by identity.
            if (MemberReader.findEntityMemberByNum(modelNumber, orgNumber) == IDNumberTreeNode.NotFoundTreeNode) {
                return Optional.of(String.format(ResManager.loadKDString("编码为%s组织在当前体系不存在。", "DistributionImport_10", "fi-bcm-formplugin", new Object[0]), orgNumber));
            }
        }
        // Builds the same key that prepareData uses: custom rows key by property value number,
        // organization rows by organization number.
        List<DynamicObject> dynamicObjects = disMap.get(Tuple.create(isCustom, Pair.onePair(isCustom ? dpValueNumber : orgNumber, Integer.parseInt(memrangdecombo)), templateNumber));
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            // A matching rule exists: its first entry's id is reused and dataType true marks the
            // row as an update; otherwise the generated id is used and dataType false marks it as
            // new.
            bill.getData().put("id", dynamicObjects.get(0).getLong("id"));
            bill.getData().put(DATATYPE, true);
        } else {
            bill.getData().put("id", id);
            bill.getData().put(DATATYPE, false);
        }

        return Optional.empty();
    }

    private void prepareData() {
        // The model id and number set here are read later by validateBillData, saveDb and
        // afterSaveBatch.
        modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        modelNumber = MemberReader.findModelNumberById(modelId);
        //存在的模板
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Only templates whose type is among the common template types are loaded, so numbers of
        // other types fail validation.
        QFilter templatetypeFilter = new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObjectCollection templateDyo = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{modelFilter, templatetypeFilter});
        templateDyo.stream().forEach(dyo -> {
            String number = dyo.getString("number");
            // Groups ids by number, creating the set on first sight of a number.
            if (allVersiontemplates.get(number) == null) {
                allVersiontemplates.put(number, new HashSet(16));
            }
            Set<Long> ids = allVersiontemplates.get(number);
            ids.add(dyo.getLong("id"));
        });

        //自定义属性
        QFilter dimFilter = new QFilter("dimension.number", "=", DimEntityNumEnum.ENTITY.getNumber());

        // Loads the model's custom properties restricted to the entity dimension.
        DynamicObjectCollection objects = QueryServiceHelper.query("bcm_definedproperty", "id,number,name", new QFilter[]{modelFilter, dimFilter});
        if (!objects.isEmpty()) {
            objects.forEach(dyo -> {
                DynamicObject object = dpMap.put(dyo.getString("number"), dyo);
            });
        }
        //自定义属性值
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{modelFilter, dimFilter});
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dyo -> {
                DynamicObject object = dpValueMap.put(dyo.getString("number"), dyo);
            });
        }

        //分配规则
        DynamicObject[] disDyos = BusinessDataServiceHelper.load("bcm_distributionentity", "id,entity,template,memrangdecombo,definedproperty,definedpropertyvalue,textname,effectway", modelFilter.toArray());
        if (disDyos.length != 0) {
            Arrays.stream(disDyos).forEach(dyo -> {

                Tuple<Boolean, Pair<String, Integer>, String> tuple = null;
                // A rule with an entity is keyed as an organization rule by entity number; any
                // other as a custom rule by property value number, matching the validation key.
                if (dyo.get("entity") != null) {
                    tuple = Tuple.create(false, Pair.onePair(dyo.getString("entity.number"), dyo.getInt("memrangdecombo")), dyo.getString("template.number"));
                } else {
                    tuple = Tuple.create(true, Pair.onePair(dyo.getString("definedpropertyvalue.number"), dyo.getInt("memrangdecombo")), dyo.getString("template.number"));
                }
                if (disMap.get(tuple) == null) {
                    disMap.put(tuple, new ArrayList(16));
                }
                disMap.get(tuple).add(dyo);
            });

        }
    }

    /* 保存分配规则 */
    private Map<Long, String> batchSave(List<ImportBillData> billDataList, List<Long> templateIds) {
        // Any mode other than override and override-new returns an empty map, though importData
        // already rejects those modes.
        Map<Long, String> errMap = new HashMap(16);
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        if (ImportOperateType.OVERRIDE == importType || ImportOperateType.OVERRIDENEW == importType) {
            errMap = saveDb(billDataList, importType, templateIds);
        }
        return errMap;
    }

    private Map<Long, String> saveDb(List<ImportBillData> billDataList, ImportOperateType importType, List<Long> templateIds) {
        Map<Long, String> errorMap = new HashMap(16);
        // Tracks the objects queued per key during this call, so a later row with the same key
        // replaces the earlier row's queued objects and the last row wins.
        Map<Tuple<Boolean, Pair<String, Integer>, String>, List<DynamicObject>> exitDyo = new HashMap(16);
        List<DynamicObject> updateDyos = new ArrayList(billDataList.size());
        List<DynamicObject> newDyos = new ArrayList(billDataList.size());
        billDataList.forEach(billData -> {
            String templateNumber = ImportHelper.getImportBillProp(billData, "template.number").toString();
            boolean isDp = (boolean) billData.getData().get(ISCUSTOM);
            String dpValueNumber = ImportHelper.getImportBillProp(billData, "definedpropertyvalue.number").toString();
            String orgNumber = ImportHelper.getImportBillProp(billData, "entity.number").toString();
            String scope = ImportHelper.getImportBillProp(billData, "memrangdecombo").toString();
            String effectway = ImportHelper.getImportBillProp(billData, "effectway").toString();
            Tuple<Boolean, Pair<String, Integer>, String> tuple = Tuple.create(isDp, Pair.onePair(isDp ? dpValueNumber : orgNumber, Integer.parseInt(scope)), templateNumber);
            List<DynamicObject> dynamicObjects = disMap.get(tuple);
            String dpNumber = ImportHelper.getImportBillProp(billData, "definedproperty.number").toString();
            Set<Long> ids = allVersiontemplates.get(templateNumber);
            List<DynamicObject> fontPrePareDyo = exitDyo.get(tuple);
            boolean isExit = fontPrePareDyo != null && !fontPrePareDyo.isEmpty();
            // Update path: dataType is true and the key still has rules, so every rule under the
            // key gets the row's effect way; no other field changes.
            if ((boolean) billData.getData().get(DATATYPE) && dynamicObjects != null && !dynamicObjects.isEmpty()) {
                // Removes the objects queued for this key by an earlier row before adding them
                // again, so the update list holds no duplicates.
                if (isExit) updateDyos.removeAll(fontPrePareDyo);
                dynamicObjects.forEach(dyo -> {
                    dyo.set("effectway", effectway);
                });
                updateDyos.addAll(dynamicObjects);
                exitDyo.put(tuple, dynamicObjects);

            } else if (ImportOperateType.OVERRIDE == importType) {
                // Override mode with no existing rule: the template's ids are taken out of
                // templateIds so its task status is not refreshed, and the row gets an error;
                // List.remove(Object) drops only one occurrence of each id.
                if (!ids.isEmpty()) {
                    ids.forEach(id -> templateIds.remove(id));
                }
                errorMap.put(billData.getData().getLong("id"), ResManager.loadKDString("未找到匹配记录不更新。", "DistributionImport_12", "fi-bcm-formplugin", new Object[0]));
            } else if (ImportOperateType.OVERRIDENEW == importType) {
                // No template ids for the number means the row is skipped without an error entry.
                if (ids.isEmpty()) {
                    return;
                }
                List<DynamicObject> nDyos = new ArrayList(16);
                // One new rule per template id; only the first gets the row's id, which is the id
                // that errors and results are reported under.
                ids.forEach(id -> {
                    DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                    if (nDyos.isEmpty()) {
                        distribute.set("id", billData.getData().getLong("id"));
                    }
                    String textName = "";
                    // Custom rules store property and value ids and a text name "property
                    // name:value name"; e.g. "Region" and "East" give "Region:East".
                    if (isDp) {
                        DynamicObject dpDyo = dpMap.get(dpNumber);
                        DynamicObject dpValueDyo = dpValueMap.get(dpValueNumber);
                        distribute.set("definedproperty", Long.valueOf(dpDyo.getLong("id")));
                        distribute.set("definedpropertyvalue", Long.valueOf(dpValueDyo.getLong("id")));
                        if (dpDyo != null && dpValueDyo != null) {
                            textName = dpDyo.getString("name") + ":" + dpValueDyo.getString("name");
                        }
                    } else {
                        // Organization rules store the member id and use the member name as the
                        // text name.
                        IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
                        distribute.set("entity", node.getId());
                        textName = node.getName();
                    }
                    // Scope and effect way are stored as the row's text values.
                    distribute.set("memrangdecombo", scope);
                    distribute.set("effectway", effectway);
                    distribute.set("template", id);
                    distribute.set("model", modelId);
                    distribute.set("textname", textName);
                    nDyos.add(distribute);
                });
                // A repeated key drops the earlier row's new objects so that only the last row's
                // objects are saved.
                if (isExit) {
                    newDyos.removeAll(fontPrePareDyo);
                }
                newDyos.addAll(nDyos);
                exitDyo.put(tuple, nDyos);
            }
        });
        batchSaveDistribution(updateDyos, newDyos, errorMap);
        return errorMap;
    }

    /**
     * Updates and inserts run in one new transaction; any exception marks it for rollback, and
     * every queued object's id is mapped to the same error so save can flag those rows.
     */
    private void batchSaveDistribution(List<DynamicObject> updateDyos, List<DynamicObject> newDyos, Map<Long, String> errorMap) {

        try (TXHandle tx = TX.requiresNew("batchSaveDistribution")) {
            try {
                if (!updateDyos.isEmpty()) {
                    SaveServiceHelper.update(updateDyos.toArray(new DynamicObject[0]));
                }
                if (!newDyos.isEmpty()) {
                    SaveServiceHelper.save(newDyos.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                log.error("batchSaveDistribution rollback, error:" + e.getMessage(), e);
                tx.markRollback();
                updateDyos.forEach(dyo -> {
                    String s = errorMap.put(dyo.getLong("id"), this.buildExceptionMsg(e, 2, true));
                });
                newDyos.forEach(dynamicObject -> {
                    String s = errorMap.put(dynamicObject.getLong("id"), this.buildExceptionMsg(e, 2, true));
                });
            }
        }
    }

    /**
     * Keeps only stack frames from kd.fi.bcm classes, formats them as "file:line" when isSimple,
     * and keeps at most stackLimit when it is positive; e.g. frames A.java:10, B.java:20,
     * C.java:30 with limit 2 give "A.java:10,B.java:20".
     */
    private String buildExceptionMsg(Exception e, int stackLimit, boolean isSimple) {
        List<String> stackMsgs = Arrays.stream(e.getStackTrace()).filter((ele) -> {
            return ele.getClassName().startsWith("kd.fi.bcm");
        }).map((ele) -> {
            return isSimple ? String.format("%s:%s", ele.getFileName(), ele.getLineNumber()) : ele.toString();
        }).collect(Collectors.toList());
        if (stackLimit > 0) {
            stackMsgs = stackMsgs.subList(0, Math.min(stackMsgs.size(), stackLimit));
        }

        // The message reads: unexpected-error text, exception message, the trace id in brackets,
        // then the kept frames joined by commas.
        return String.format("%s %s[%s] %s", ImportMsgUtils.unexpectedError(), e.getMessage(), RequestContext.get().getTraceId(), String.join(",", stackMsgs));
    }

    /**
     * Runs after every batch save: refreshes task status and drops the model's template dispense
     * cache only when template ids remain, and always clears the lookup maps.
     */
    private void afterSaveBatch(List<Long> templateIds) {
        //刷新任务状态表，使之与保存后的模板对应
        if (!templateIds.isEmpty()) {

            MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(templateIds.toArray(new Long[templateIds.size()]));
            AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
        }
        clear();
    }
}
