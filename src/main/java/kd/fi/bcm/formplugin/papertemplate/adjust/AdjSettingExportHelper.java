/*
 * Exports the adjustment settings of one model, or a chosen subset of them, as an .xlsx file built
 * from the bcm_adjsetting_import import template. It loads the stored bcm_adjsetting rows and
 * copies each one, with its entry rows, into a new bcm_adjsetting_import object. Debit and credit
 * field references in the entries become a field number and a field name, taken from the extended
 * fields of the given paper template. The built objects go to ExportUtil.export, and both the
 * export result and the objects are returned.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 内部交易对销模板分录导出
 *
 */
public class AdjSettingExportHelper {

    /**
     * Special debit or credit value that is not a field id; it is exported unchanged as the
     * number, with the localized label loaded under RptFormulaPlugin_bn as the name.
     */
    private static final String BN_FUN = "Bn()";

    /**
     * A null or empty ids set exports every setting of the model. The pair holds the string
     * returned by ExportUtil.export and the import objects built here, in the same order. Throws
     * KDBizException when no matching import template exists.
     */
    public static Pair<String, DynamicObject[]> exportAdjSetting(String routeAppId, long modelId, long templateId, Set<Long> ids) throws IOException {

        QFBuilder filterParam = new QFBuilder();
        filterParam.add("model", "=", modelId);
        // Without this guard an empty set would become an empty "in" filter, so an empty selection
        // means the whole model.
        if (ids != null && !ids.isEmpty()) {
            filterParam.add("id", "in", ids);
        }

        //文件名
        String fileNamePrefix = ResManager.loadKDString("内部交易抵销模板分录设置","AdjSettingExportHelper_0","fi-bcm-formplugin");
        // The timestamp pattern gives 14 digits, so the name is the localized prefix, then 14
        // digits, then ".xlsx".
        String filterName = fileNamePrefix + DateTimeUtils.format(TimeServiceHelper.now(), "yyyyMMddHHmmss") + ".xlsx";

        //取出模板
        QFilter[] filters = {
            new QFilter("number", "=", "bcm_adjsetting_import_IMPT_S"),
            new QFilter("bizobject.number", "=", "bcm_adjsetting_import"),
        };
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("AdjSettingExportHelper.exportAdjSetting", "bos_importtemplate", filters, "", 1);
        if (pkIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空","AbjustExportUtil_0", "fi-bcm-formplugin"));
        }

        //报表字段映射信息
        Map<String, DynamicObject> fieldMap = QueryServiceHelper.query("bcm_papertemplate", "id,"
                + "papertemplatefield.extmodelfield.extfield.id,papertemplatefield.extmodelfield.extfield.name,papertemplatefield.extmodelfield.extfield.number,papertemplatefield.extmodelfield.extfield.datatype",
                new QFilter[]{
                        new QFilter("model", "=", LongUtil.toLong(modelId)),
                        new QFilter("id", "=", LongUtil.toLong(templateId))
                }).stream().collect(Collectors.toMap(k -> k.getString("papertemplatefield.extmodelfield.extfield.id"), v -> v, (v1, v2) -> v1));

        // fieldMap above is keyed by extended field id as a string, and on duplicate ids the first
        // row wins. Each setting loaded here produces exactly one import object, so the two arrays
        // have the same length.
        DynamicObject[] adjSettings = BusinessDataServiceHelper.loadFromCache("bcm_adjsetting", filterParam.toArray()).values().toArray(new DynamicObject[0]);
        // Filled by index i, which goes up once per source setting, so no slot stays null.
        DynamicObject[] adjSettingImportData = new DynamicObject[adjSettings.length];
        int i = 0;
        for (DynamicObject srcDy : adjSettings) {
            // Header values are copied field by field; the source businesstype is written to
            // businesstypenum.
            DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting_import");
            descDy.set("number", srcDy.get("number"));
            descDy.set("name", srcDy.get("name"));
            descDy.set("status", srcDy.get("status"));
            descDy.set("businesstypenum", srcDy.get("businesstype"));
            descDy.set("journaltype", srcDy.get("journaltype"));
            descDy.set("islinkage", srcDy.get("islinkage"));
            descDy.set("process", srcDy.get("process"));
            descDy.set("adjustcatalog", srcDy.get("adjustcatalog"));
            descDy.set("description", srcDy.get("description"));


            // Each source entry adds exactly one destination entry, even when neither debit nor
            // credit can be translated.
            DynamicObjectCollection desEntryEntity = descDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject srcEntry : srcDy.getDynamicObjectCollection("entryentity")) {
                DynamicObject desEntry = desEntryEntity.addNew();

                desEntry.set("account", srcEntry.get("account"));
                desEntry.set("audittrail", srcEntry.get("audittrail"));

                desEntry.set("dim1", srcEntry.get("dim1"));
                desEntry.set("dim2", srcEntry.get("dim2"));
                desEntry.set("dim3", srcEntry.get("dim3"));
                desEntry.set("dim4", srcEntry.get("dim4"));
                desEntry.set("dim5", srcEntry.get("dim5"));
                desEntry.set("dim6", srcEntry.get("dim6"));

                desEntry.set("datasort", srcEntry.get("datasort"));
                desEntry.set("multigaap", srcEntry.get("multigaap"));
                desEntry.set("changetype", srcEntry.get("changetype"));

                desEntry.set("entity", srcEntry.get("entity"));
                desEntry.set("mycompany", srcEntry.get("mycompany"));
                desEntry.set("opcompany", srcEntry.get("opcompany"));

                // Debit is checked first, so credit is only translated when debit is empty. A
                // debit that is neither Bn() nor a key of fieldMap leaves debitnumber and
                // debitname unset.
                if (StringUtils.isNotEmpty(srcEntry.getString("debit"))) {

                    if (BN_FUN.equals(srcEntry.getString("debit"))) {
                        desEntry.set("debitnumber", BN_FUN);
                        desEntry.set("debitname", ResManager.loadKDString("平衡数","RptFormulaPlugin_bn","fi-bcm-formplugin"));
                    } else if (fieldMap.containsKey(srcEntry.getString("debit"))) {
                        DynamicObject fieldEntry = fieldMap.get(srcEntry.getString("debit"));
                        desEntry.set("debitnumber", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.number"));
                        desEntry.set("debitname", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.name"));
                    }
                } else if (StringUtils.isNotEmpty(srcEntry.getString("credit"))) {
                    if (BN_FUN.equals(srcEntry.getString("credit"))) {
                        desEntry.set("creditnumber", BN_FUN);
                        desEntry.set("creditname", ResManager.loadKDString("平衡数","RptFormulaPlugin_bn","fi-bcm-formplugin"));
                    } else if (fieldMap.containsKey(srcEntry.getString("credit"))) {
                        DynamicObject fieldEntry = fieldMap.get(srcEntry.getString("credit"));
                        desEntry.set("creditnumber", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.number"));
                        desEntry.set("creditname", fieldEntry.getString("papertemplatefield.extmodelfield.extfield.name"));
                    }
                }
            }
            adjSettingImportData[i] = descDy;
            i++;
        }

        return Pair.onePair(ExportUtil.export(adjSettingImportData, pkIds.get(0), routeAppId,
                "bcm_adjsetting_import", filterName), adjSettingImportData);
    }

}
