/*
 * Imports permission-class rows for one model through the AbsCommonImport flow: each row is
 * validated, turned into a new or updated entity, saved, and then logged. beforeSave calls
 * initData, which loads the model and builds a number-to-entity map of existing permission
 * classes, including those of a linked fidm model. validateBillData and getDbOld read model and
 * permClassMap, so they rely on initData having run. batchInsert and batchUpdate record each saved
 * row's number in dataPermLogMap, and afterImport writes those entries as permission logs in
 * batches of 500.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;

import org.apache.commons.compress.utils.Lists;

public class PermissionClassImport extends AbsCommonImport {

    /**
     * Existing permission classes keyed by number; it is rebuilt on every initData call, and on a
     * number clash fidm-model entries replace model entries.
     */
    private Map<String, DynamicObject> permClassMap;
    private DynamicObject model;
    /**
     * Numbers already accepted during validation in this instance; it is never cleared, so a
     * number seen twice in one file fails on its second row.
     */
    private final Set<String> repeatKeys = Sets.newHashSetWithExpectedSize(16);
    /**
     * Maps a saved permission-class number to its log description; if a number is saved twice, the
     * later description wins.
     */
    private Map<String, String> dataPermLogMap = Maps.newHashMapWithExpectedSize(16);

    private static final Integer BATCH_INSERT_MAX_SIZE = 500;

    @Override
    protected Optional<String> validateBillData(ImportBillData bill) {
        // Rows must name the same model (by shownumber) as the one being imported into.
        String showNumber = ImportHelper.getImportBillProp(bill, "model.shownumber").toString();
        if (!Objects.equals(model.getString("shownumber"), showNumber)) {
            return Optional.of(ResManager.loadKDString("不能导入其他体系。", "PermissionClassImport_1", "fi-bcm-formplugin"));
        }
        String number = ImportHelper.getImportBillProp(bill, "number").toString();
        // Numbers longer than 20 characters are rejected, so a 21-character number fails here.
        if (number.length() > 20) {
            return Optional.of(ResManager.loadKDString("字段“编码 ”输入长度超出限定范围[0,20]。", "PermissionClassImport_2", "fi-bcm-formplugin"));
        }

        Object objRemark = ImportHelper.getImportBillProp(bill, "remark");
        if (Objects.nonNull(objRemark) && StringUtils.isNotEmpty(objRemark.toString())) {
            // The remark arrives as a locale map, and only the value for the current locale is
            // checked against the 100-character limit.
            String remark = LocaleString.fromMap((Map<String, String>) objRemark).getLocaleValue();
            if (remark != null && remark.length() > 100) {
                return Optional.of(ResManager.loadKDString("字段“备注”输入长度超出限定范围[0,100]。", "PermissionClassImport_3", "fi-bcm-formplugin"));
            }
        }
        // Set.add returns false for a number already present. This check runs after the length
        // checks, so a row that fails earlier does not reserve its number.
        if (!repeatKeys.add(number)) {
            return Optional.of(ResManager.loadKDString("当前记录在文件中重复。", "PermissionClassImport_5", "fi-bcm-formplugin"));
        }

        // Only the NEW import type rejects numbers that already exist; other import types let
        // existing rows through so they can be updated.
        ImportOperateType importType = ImportHelper.getImportType(ctx);
        if (Objects.equals(importType, ImportOperateType.NEW)) {
            Optional<DynamicObject> dbOld = getDbOld(bill);
            if (dbOld.isPresent()) {
                return Optional.of(ResManager.loadKDString("本条数据已存在，无法新增。", "PermissionClassImport_4", "fi-bcm-formplugin"));
            }
        }
        return Optional.empty();
    }

    private void initData() {
        // The model is loaded once per instance, while the permission-class map below is rebuilt
        // on every call.
        Long modelId = LongUtil.toLong(ctx.getOption().get("BcmModelId"));
        if (Objects.isNull(model)) {
            model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
        }
        //获取当前模型下所有权限分类
        DynamicObject[] permissionClass = PermClassEntityHelper.getPermissionClassByLoad(modelId, "model.id");
        // Selects the fidm model tied to the same model id with modeltype "1"; its permission
        // classes are merged in below.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        modelFilter.and(new QFilter("modeltype", "=", "1"));
        // The merge function keeps the first entity when two share a number.
        permClassMap = Arrays.stream(permissionClass).collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (k1, k2) -> k1));
        DynamicObject fidmModel = BusinessDataServiceHelper.loadSingleFromCache("fidm_model", new QFilter[]{modelFilter});
        if (fidmModel != null) {
            DynamicObject[] fidmPermClass = PermClassEntityHelper.getPermissionClassByLoad(fidmModel.getLong("id"), "fidmmodel.id");
            // putAll overwrites model entries that have the same number as a fidm entry.
            permClassMap.putAll(Arrays.stream(fidmPermClass).collect(Collectors.toMap(t -> t.getString("number"), Function.identity(), (k1, k2) -> k1)));
        }
    }

    @Override
    protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
        // One timestamp is shared by every row in the batch.
        Date now = new Date();
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        for (int i = 0; i < billDataList.size(); i++) {
            JSONObject data = billDataList.get(i).getData();
            // Reuses the existing entity stored in the row data under existingRecordDy instead of
            // reloading it; only remark, modifier and modifytime are changed.
            DynamicObject old = (DynamicObject) data.get("existingRecordDy");
            Object remarkObj = data.get("remark");
            // A missing remark is saved as an empty string, which clears any earlier remark.
            old.set("remark", Objects.nonNull(remarkObj) ? LocaleString.fromMap((Map<String, String>) remarkObj).getLocaleValue() : "");
            old.set("modifier", RequestContext.get().getCurrUserId());
            old.set("modifytime", now);
            dys[i] = old;
        }
        return dys;
    }

    @Override
    protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
        DynamicObject[] dys = new DynamicObject[billDataList.size()];
        Date now = new Date();
        for (int i = 0; i < billDataList.size(); i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            // The id comes from the row data. addDataPermLogMap later looks up that same id in the
            // failure map.
            dynamicObject.set("id", billDataList.get(i).getData().getLong("id"));
            dynamicObject.set("number", billDataList.get(i).getData().getString("number"));
            // New rows are always attached to the loaded model, even when the number matched an
            // entry that came from a fidm model.
            dynamicObject.set("model", model);
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", now);
            Object remark = billDataList.get(i).getData().get("remark");
            dynamicObject.set("remark", Objects.nonNull(remark) ? LocaleString.fromMap((Map<String, String>) remark).getLocaleValue() : "");
            dys[i] = dynamicObject;
        }
        return dys;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // The map is built after the base preparation, so it reflects stored data at save time.
        initData();
    }

    @Override
    protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
        String number = ImportHelper.getImportBillProp(rowData, "number").toString();
        // Existence is decided by number alone within the loaded map.
        DynamicObject old = permClassMap.get(number);
        return Optional.ofNullable(old);
    }

    @Override
    protected Map<Object, String> batchInsert(List<ImportBillData> billDataList, Map<Object, String> errorMap) {
        // The returned map's keys are treated as the ids of rows that did not save, and those rows
        // are left out of the log.
        Map<Object, String> returnMap = super.batchInsert(billDataList, errorMap);
        addDataPermLogMap(billDataList, returnMap, addNewDescription());
        return returnMap;
    }

    @Override
    protected Map<Object, String> batchUpdate(List<ImportBillData> billDataList, Map<Object, String> errorMap) {
        Map<Object, String> returnMap = super.batchUpdate(billDataList, errorMap);
        addDataPermLogMap(billDataList, returnMap, overrideDescription());
        return returnMap;
    }

    private void addDataPermLogMap(List<ImportBillData> billDataList, Map<Object, String> returnMap, String desc){
        for (ImportBillData billData : billDataList) {
            // Rows whose id appears in the failure map get no log entry.
            if (returnMap.containsKey(billData.getData().getLong("id"))) {
                continue;
            }
            dataPermLogMap.put(ImportHelper.getImportBillProp(billData, "number").toString(), desc);
        }
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // Nothing was saved, so no log is written.
        if (CollectionUtils.isEmpty(dataPermLogMap)) {
            return;
        }
        int cur = 0;
        List<DynamicObject> logs = Lists.newArrayList();
        for (Map.Entry<String, String> entry : dataPermLogMap.entrySet()) {
            logs.add(buildDataLog(entry.getKey(), entry.getValue()));
            cur++;
            // Flushes every 500 entries; for example, 1200 entries give two flushes of 500 here
            // and a final write of 200 below.
            if (cur == BATCH_INSERT_MAX_SIZE) {
                DataPermLogHelper.batchInsertDataPermLog(logs);
                logs.clear();
                cur = 0;
            }
        }
        // 还有遗漏的没有保存，继续保存
        if (!CollectionUtils.isEmpty(logs)) {
            // Writes the leftover entries when the total is not a multiple of 500.
            DataPermLogHelper.batchInsertDataPermLog(logs);
        }
    }

    private String addNewDescription(){
        return ResManager.loadKDString("新增", "PermissionClassImport_6", "fi-bcm-formplugin");
    }

    private String overrideDescription(){
        return ResManager.loadKDString("修改", "PermissionClassImport_7", "fi-bcm-formplugin");
    }

    private DynamicObject buildDataLog(String permClassNumber, String description){
        // The operation name inserts the add or modify description into the localized template.
        String operateName = String.format(ResManager.loadKDString("【模板导入】权限类-%s", "PermissionClassImport_8", "fi-bcm-formplugin"), description);
        // Logs against the loaded model's id under the CM application number.
        return DataPermLogHelper.newPermClassControlLog(model.getLong("id"), permClassNumber, operateName, ApplicationTypeEnum.CM.appnum);
    }
}
