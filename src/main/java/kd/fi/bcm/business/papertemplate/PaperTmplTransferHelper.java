package kd.fi.bcm.business.papertemplate;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Export and import of paper templates (elimination and inner-trade templates) between models. The export file
 * holds the templates serialized (ObjectSerialUtil), as the import page reads it back; base data a template refers
 * to is carried by number and found again in the importing model.
 */
public class PaperTmplTransferHelper {
    private static final String PAPER = "bcm_papertemplate";
    /** Fields that belong to the exporting model or to the stored row, not to the template's content. */
    private static final Set<String> OWN_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList("id", "model", "templatecatalog",
            "group", "scenario", "permclass", "creator", "createtime", "modifier", "modifytime", "number", "name", "versionnumber"));
    /** The classes an export file holds (the list, its entries, their values and rows): its import reads no other. */
    public static final String FILE_CLASSES = "java.lang.*;java.math.*;java.util.*;java.sql.Timestamp;java.sql.Date;"
            + "kd.bos.dataentity.entity.LocaleString;kd.bos.dataentity.entity.OrmLocaleValue;kd.fi.bcm.business.papertemplate.PaperTmplFileEntry;"
            + "kd.fi.bcm.business.innertrade.model.IntrTemplate;kd.fi.bcm.business.invest.model.InvTemplate";

    private PaperTmplTransferHelper() {
    }

    /** The model's templates with these ids in an export file (its download URL); null when none of them is the model's. */
    public static <T extends PaperTmplFileEntry> String exportTmpls(long modelId, Set<Long> tmplIds, Supplier<T> entryMaker, String fileName) {
        List<T> entries = new ArrayList<>(tmplIds.size());
        for (DynamicObject row : QueryServiceHelper.query(PAPER, "id", new QFilter[]{new QFilter("id", "in", tmplIds),
                new QFilter("model", "=", modelId)}, "number,versionnumber")) {
            entries.add(toEntry(BusinessDataServiceHelper.loadSingle(row.getLong("id"), PAPER), entryMaker.get()));
        }
        if (entries.isEmpty()) {
            return null;
        }
        byte[] content = ObjectSerialUtil.toByteSerialized(entries).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content, 5000);
    }

    private static <T extends PaperTmplFileEntry> T toEntry(DynamicObject template, T entry) {
        entry.setNumber(template.getString("number"));
        entry.setName(template.getString("name"));
        entry.setVersionNumber(template.getBigDecimal("versionnumber"));
        for (IDataEntityProperty property : template.getDataEntityType().getProperties()) {
            String field = property.getName();
            Object value = template.get(field);
            if (OWN_FIELDS.contains(field) || value == null
                    || (field.endsWith("_id") && template.getDynamicObjectType().getProperty(field.substring(0, field.length() - 3)) != null)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    entry.getEntryRows(field).add(plainValues(row));
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                if (reference.getString("number") != null) {
                    entry.getReferences().put(field, new String[]{reference.getDataEntityType().getName(), reference.getString("number")});
                }
            } else {
                entry.getValues().put(field, value);
            }
        }
        return entry;
    }

    /**
     * A row's own values without its keys (id, a multi-select row's pkid); the base data it refers to as {entity, number}
     * (not the exporting model's id), found again in the importing model.
     */
    private static Map<String, Object> plainValues(DynamicObject row) {
        Map<String, Object> values = new HashMap<>(8);
        String key = row.getDynamicObjectType().getPrimaryKey() == null ? "id" : row.getDynamicObjectType().getPrimaryKey().getName();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            String field = property.getName();
            Object value = row.get(field);
            if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                if (reference.getString("number") != null) {
                    values.put(field, new String[]{reference.getDataEntityType().getName(), reference.getString("number")});
                }
            } else if (value != null && !(value instanceof DynamicObjectCollection) && !"id".equals(field) && !key.equals(field)
                    && !(field.endsWith("_id") && row.getDynamicObjectType().getProperty(field.substring(0, field.length() - 3)) != null)) {
                values.put(field, value);
            }
        }
        return values;
    }

    /**
     * Imports the templates of an export file into the model's catalog, for the scenario: each under the number the
     * user gave it (numberMap: "oldnumber_version" -> number) or its own. A number the model already has takes the
     * template as a new version of it (its effective dates to be kept); a version the model has, an empty number or
     * base data the model lacks refuse the template.
     */
    public static PaperTmplImportResult importTmpls(PaperTemplateTypeEnum templateType, long modelId, Long sceneId, Long catalogId,
            Collection<? extends PaperTmplFileEntry> entries, Map<String, String> numberMap) {
        PaperTmplImportResult result = new PaperTmplImportResult();
        List<PaperTmplFileEntry> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparing(PaperTmplFileEntry::getNumber, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(e -> e.getVersionNumber() == null ? null : new BigDecimal(e.getVersionNumber()),
                        Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder())));
        for (PaperTmplFileEntry entry : ordered) {
            String number = numberMap.getOrDefault(String.format("%s_%s", entry.getNumber(), entry.getVersionNumber()), entry.getNumber());
            PaperTmplImportInfo info = new PaperTmplImportInfo(number, entry.getVersionNumber(), entry.getName());
            String failMsg = importOne(templateType, modelId, sceneId, catalogId, entry, number, result, info);
            if (failMsg != null) {
                info.setFailMsg(failMsg);
                result.getFailTmpls().add(info);
            } else {
                result.getSuccessTmpls().add(info);
            }
        }
        return result;
    }

    private static String importOne(PaperTemplateTypeEnum templateType, long modelId, Long sceneId, Long catalogId, PaperTmplFileEntry entry,
            String number, PaperTmplImportResult result, PaperTmplImportInfo info) {
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("模板编码为空。", "PaperTmplTransferHelper_0", "fi-bcm-business", new Object[0]);
        }
        BigDecimal version = entry.getVersionNumber() == null ? BigDecimal.ONE : new BigDecimal(entry.getVersionNumber());
        long group = 0L;
        for (DynamicObject same : QueryServiceHelper.query(PAPER, "id,group,versionnumber", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", number)})) {
            if (same.getBigDecimal("versionnumber") != null && same.getBigDecimal("versionnumber").compareTo(version) == 0) {
                return ResManager.loadKDString("体系中已有该版本的模板。", "PaperTmplTransferHelper_1", "fi-bcm-business", new Object[0]);
            }
            group = same.getLong("group");
        }
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(PAPER);
        entry.getValues().forEach(template::set);
        for (Map.Entry<String, String[]> reference : entry.getReferences().entrySet()) {
            Long referenceId = findInModel(reference.getValue()[0], reference.getValue()[1], modelId);
            if (referenceId == null) {
                return String.format(ResManager.loadKDString("体系中没有模板引用的%1$s[%2$s]。", "PaperTmplTransferHelper_2", "fi-bcm-business",
                        new Object[0]), reference.getKey(), reference.getValue()[1]);
            }
            template.set(reference.getKey(), referenceId);
        }
        for (Map.Entry<String, List<Map<String, Object>>> rows : entry.getEntries().entrySet()) {
            DynamicObjectCollection collection = template.getDynamicObjectCollection(rows.getKey());
            for (Map<String, Object> row : rows.getValue()) {
                DynamicObject newRow = collection.addNew();
                for (Map.Entry<String, Object> value : row.entrySet()) {
                    Object rowValue = value.getValue();
                    if (rowValue instanceof String[]) {
                        rowValue = findInModel(((String[]) rowValue)[0], ((String[]) rowValue)[1], modelId);
                        if (rowValue == null) {
                            return String.format(ResManager.loadKDString("体系中没有模板引用的%1$s[%2$s]。", "PaperTmplTransferHelper_2", "fi-bcm-business",
                                    new Object[0]), rows.getKey(), ((String[]) value.getValue())[1]);
                        }
                    }
                    newRow.set(value.getKey(), rowValue);
                }
            }
        }
        boolean newVersion = group != 0L;
        template.set("id", GlobalIdUtil.genGlobalLongId());
        template.set("model", modelId);
        template.set("templatecatalog", catalogId);
        template.set("scenario", sceneId);
        template.set("number", number);
        template.set("name", entry.getName());
        template.set("versionnumber", version);
        template.set("group", newVersion ? group : GlobalIdUtil.genGlobalLongId());
        template.set("createtime", new Date());
        template.set("modifytime", new Date());
        if (newVersion) {
            // a new version is in force from the date the user keeps for it
            template.set("effectivedate", null);
            result.getNeedUpdateTmpls().add(info);
        }
        SaveServiceHelper.save(new DynamicObject[]{template});
        if (!newVersion && sceneId != null && sceneId != 0L) {
            Map<String, Object> scene = new HashMap<>(4);
            scene.put("id", sceneId);
            scene.put("scope", PaperTemplateScenarioSettingConstant.MemRangeEnum.ONLY_SELF.getCode());
            scene.put("isexcept", PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
            PaperTemplateHelper.saveTmplScene(modelId, templateType, template.getLong("group"), java.util.Collections.singletonList(scene));
        }
        return null;
    }

    /** The id of the base data with this number in the model (base data kept without a model: by number alone). */
    private static Long findInModel(String entity, String number, long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("model", "=", modelId)});
        if (row == null && !QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "!=", 0L)})) {
            row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        }
        return row == null ? null : row.getLong("id");
    }
}
