package kd.fi.bcm.business.innertrade.report;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;

import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrTable;

public class QueryIntrDataHelper {

    /** The fields of the template's purchaser-side extended data model (bcm_papertemplate purchaser); empty when none. */
    public static List<IntrField> queryBuyerFields(Long templateId) {
        return extModelFields(templateId, "purchaser.id");
    }

    /** The fields of the template's seller-side extended data model (bcm_papertemplate seller); empty when none. */
    public static List<IntrField> querySellerFields(Long templateId) {
        return extModelFields(templateId, "seller.id");
    }

    private static List<IntrField> extModelFields(Long templateId, String modelField) {
        if (templateId == null) {
            return new ArrayList<>(0);
        }
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", modelField,
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (tmpl == null || tmpl.getLong(modelField) == 0L) {
            return new ArrayList<>(0);
        }
        return orEmpty(ExtDimHelper.getTmpFieldByExtModelId(tmpl.getLong(modelField)));
    }

    /** The fields of the template's merge-side extended data model with the buyer and seller fields; empty when none. */
    private static List<IntrField> mergeNodeFields(long tmplId) {
        DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.id",
                new QFilter[]{new QFilter("id", "=", tmplId)});
        if (tmpl == null || tmpl.getLong("mergenode.id") == 0L) {
            return new ArrayList<>(0);
        }
        return orEmpty(ExtDimHelper.getTmpFieldInludeBuySelll(tmpl.getLong("mergenode.id")));
    }

    private static List<IntrField> orEmpty(List<IntrField> fields) {
        return fields == null ? new ArrayList<>(0) : fields;
    }

    /**
     * Whether trade rows are stored for the parameters: rows of the template's merge-side extended
     * data model in the extended data storage, for the org, scenario, year, period and currency.
     */
    public static Boolean isExistIntrData(IntrMergeParam intrMergeParam) {
        IntrDataScope scope = IntrDataScope.of(intrMergeParam);
        return scope != null && QueryServiceHelper.exists(scope.entity, scope.filters());
    }

    /**
     * The stored trade rows of the parameters (see isExistIntrData) as a table of the template's merged
     * fields: each row maps the field numbers to the stored values (dimension fields to member numbers).
     */
    public static IntrTable queryIntrDataConvertName(IntrMergeParam intrMergeParam) {
        return storedRows(queryMergeFields(intrMergeParam.getTemplateId() == null ? 0L : intrMergeParam.getTemplateId()), IntrDataScope.of(intrMergeParam));
    }

    /** The trade rows stored for the parameters' members in the given extended data model, as a table of its fields with the seller and the buyer. */
    public static IntrTable queryIntrDataConvertName(IntrMergeParam intrMergeParam, long extModelId) {
        return storedRows(orEmpty(ExtDimHelper.getTmpFieldInludeBuySelll(extModelId)), IntrDataScope.of(intrMergeParam, extModelId));
    }

    private static IntrTable storedRows(List<IntrField> fields, IntrDataScope scope) {
        List<IntrRow> rows = new ArrayList<>(16);
        if (scope != null) {
            Map<String, String> columns = scope.columns(fieldNumbers(fields));
            StringBuilder select = new StringBuilder("id");
            for (String column : new java.util.LinkedHashSet<>(columns.values())) {
                select.append(',').append(column);
            }
            int rowNumber = 0;
            for (DynamicObject stored : QueryServiceHelper.query(scope.entity, select.toString(), scope.filters(), "id")) {
                Map<String, Object> data = new java.util.LinkedHashMap<>(columns.size());
                for (Map.Entry<String, String> e : columns.entrySet()) {
                    data.put(e.getKey(), stored.get(e.getValue()));
                }
                rows.add(new IntrRow(data, rowNumber++));
            }
        }
        return new IntrTable(fields, rows);
    }

    /** Deletes the stored trade rows of the parameters (see isExistIntrData). */
    static void deleteIntrData(IntrMergeParam intrMergeParam) {
        IntrDataScope scope = IntrDataScope.of(intrMergeParam);
        if (scope != null) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(scope.entity, scope.filters());
        }
    }

    /**
     * Replaces the stored trade rows of the target parameters by copies of the source's (same template
     * model), with the target's year and period; returns how many rows were copied.
     */
    static int copyIntrData(IntrMergeParam src, IntrMergeParam tar) {
        IntrDataScope from = IntrDataScope.of(src);
        IntrDataScope to = IntrDataScope.of(tar);
        if (from == null || to == null) {
            return 0;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(to.entity, to.filters());
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(from.entity, "*", from.filters());
        List<DynamicObject> copies = new ArrayList<>(rows.length);
        Map<String, String> dimFields = to.mapped.getDimsFieldMapped(to.dimValues.keySet().toArray(new String[0]));
        for (DynamicObject row : rows) {
            DynamicObject copy = (DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(row, false, true);
            copy.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            copy.set("datamodel", to.extModelNumber);
            setScopeMembers(copy, to, dimFields);
            copies.add(copy);
        }
        return saveRows(copies);
    }

    /**
     * Replaces the stored trade rows of the parameters (see isExistIntrData) by the table's rows: each field's value in
     * its storage column, with the model, data model, its field group and the parameters' members; how many were saved.
     */
    static int saveIntrData(IntrMergeParam intrMergeParam, IntrTable table) {
        IntrDataScope scope = IntrDataScope.of(intrMergeParam);
        if (scope == null || table == null) {
            return 0;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(scope.entity, scope.filters());
        Map<String, String> columns = scope.columns(fieldNumbers(table.getHead()));
        Map<String, String> dimFields = scope.mapped.getDimsFieldMapped(scope.dimValues.keySet().toArray(new String[0]));
        List<DynamicObject> stored = new ArrayList<>(table.getRows().size());
        for (IntrRow row : table.getRows()) {
            DynamicObject data = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(scope.entity);
            data.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
            data.set("modelnumber", scope.modelShowNumber);
            data.set("datamodel", scope.extModelNumber);
            data.set("extendsgroup", scope.groupNumber);
            for (Map.Entry<String, String> e : columns.entrySet()) {
                data.set(e.getValue(), row.getData().get(e.getKey()));
            }
            setScopeMembers(data, scope, dimFields);
            stored.add(data);
        }
        return saveRows(stored);
    }

    /** Sets the scope's members on a stored row, each in the scope column of its dimension's field (dimFields: dimension to field). */
    private static void setScopeMembers(DynamicObject row, IntrDataScope scope, Map<String, String> dimFields) {
        for (Map.Entry<String, String> e : scope.dimValues.entrySet()) {
            String field = dimFields.get(e.getKey());
            if (field != null && e.getValue() != null) {
                row.set(scope.scopeColumn(field), e.getValue());
            }
        }
    }

    /** Saves the rows, when there are any; how many there are. */
    private static int saveRows(List<DynamicObject> rows) {
        if (!rows.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return rows.size();
    }

    /**
     * Marks the stored trade rows of the parameters (in the order queryIntrDataConvertName numbers them) that entries
     * were generated from: each gets the process and audit trail of generated rows and the id of its entry (sid
     * AIT_ and the entry's id, as the model import's upgrade reads them); the marked rows' ids with their entries' ids.
     */
    public static Map<Long, Long> markAdjusted(IntrMergeParam intrMergeParam, Map<Integer, Long> adjustIdByRow, String process, String auditTrail) {
        Map<Long, Long> adjustIdByStoredRow = new java.util.LinkedHashMap<>(adjustIdByRow.size());
        IntrDataScope scope = IntrDataScope.of(intrMergeParam);
        if (scope == null || adjustIdByRow.isEmpty()) {
            return adjustIdByStoredRow;
        }
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject stored : QueryServiceHelper.query(scope.entity, "id", scope.filters(), "id")) {
            ids.add(stored.get("id"));
        }
        List<DynamicObject> marked = new ArrayList<>(adjustIdByRow.size());
        for (Map.Entry<Integer, Long> e : adjustIdByRow.entrySet()) {
            if (e.getKey() < ids.size()) {
                DynamicObject stored = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ids.get(e.getKey()), scope.entity);
                stored.set("process", process);
                stored.set("audittrail", auditTrail);
                stored.set("sid", "AIT_" + e.getValue());
                marked.add(stored);
                adjustIdByStoredRow.put(stored.getLong("id"), e.getValue());
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(marked.toArray(new DynamicObject[0]));
        return adjustIdByStoredRow;
    }

    /** Takes the marks of markAdjusted off the stored trade rows of the parameters marked with one of the entries (their ids). */
    public static void unmarkAdjusted(IntrMergeParam intrMergeParam, List<Object> adjustIds) {
        IntrDataScope scope = IntrDataScope.of(intrMergeParam);
        if (scope == null || adjustIds.isEmpty()) {
            return;
        }
        List<String> sids = new ArrayList<>(adjustIds.size());
        for (Object adjustId : adjustIds) {
            sids.add("AIT_" + adjustId);
        }
        List<QFilter> filters = new ArrayList<>(java.util.Arrays.asList(scope.filters()));
        filters.add(new QFilter("sid", "in", sids));
        List<DynamicObject> unmarked = new ArrayList<>(adjustIds.size());
        for (DynamicObject marked : QueryServiceHelper.query(scope.entity, "id", filters.toArray(new QFilter[0]), "id")) {
            DynamicObject stored = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(marked.get("id"), scope.entity);
            stored.set("process", null);
            stored.set("audittrail", null);
            stored.set("sid", null);
            unmarked.add(stored);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(unmarked.toArray(new DynamicObject[0]));
    }

    private static Set<String> fieldNumbers(List<IntrField> fields) {
        Set<String> numbers = new java.util.LinkedHashSet<>(fields.size());
        for (IntrField field : fields) {
            if (field != null && field.getNumber() != null) {
                numbers.add(field.getNumber());
            }
        }
        return numbers;
    }

    /**
     * Where the trade rows of a template's org, scenario, year, period and currency are kept: the
     * extended data entity of the template's merge-side model and the storage columns of its fields.
     */
    private static final class IntrDataScope {
        private final String entity;
        private final String modelShowNumber;
        private final String extModelNumber;
        private final ExtFieldMappedService mapped;
        private final Map<String, String> dimValues = new java.util.LinkedHashMap<>(8);
        private String groupNumber;

        private IntrDataScope(String entity, String modelShowNumber, String extModelNumber, ExtFieldMappedService mapped) {
            this.entity = entity;
            this.modelShowNumber = modelShowNumber;
            this.extModelNumber = extModelNumber;
            this.mapped = mapped;
        }

        /** The scope of the parameters; null when the template has no merge-side model. */
        static IntrDataScope of(IntrMergeParam p) {
            if (p == null || p.getTemplateId() == null || p.getModel() == null) {
                return null;
            }
            DynamicObject tmpl = QueryServiceHelper.queryOne("bcm_papertemplate", "mergenode.id",
                    new QFilter[]{new QFilter("id", "=", p.getTemplateId())});
            if (tmpl == null || tmpl.getLong("mergenode.id") == 0L) {
                return null;
            }
            return of(p, tmpl.getLong("mergenode.id"));
        }

        /** The scope of the parameters' members in the data of the given extended data model; null when there is no such model. */
        static IntrDataScope of(IntrMergeParam p, long extModelId) {
            DynamicObject ext = QueryServiceHelper.queryOne("bcm_extendsmodel", "number,extendsgroup.number,extendsgroup.grouptype",
                    new QFilter[]{new QFilter("id", "=", extModelId)});
            if (ext == null) {
                return null;
            }
            String type = ext.getString("extendsgroup.grouptype");
            String entity = kd.fi.bcm.business.extdata.ExtDataServiceHelper.dataEntity(type);
            IntrDataScope scope = new IntrDataScope(entity, p.getModel().p2, ext.getString("number"),
                    new ExtFieldMappedService(p.getModel().p1, ext.getString("extendsgroup.number")));
            scope.groupNumber = ext.getString("extendsgroup.number");
            scope.dimValues.put("Entity", p.getEntity() == null ? null : p.getEntity().p2);
            scope.dimValues.put("Scenario", p.getScenario() == null ? null : p.getScenario().p2);
            scope.dimValues.put("Year", p.getYear() == null ? null : p.getYear().p2);
            scope.dimValues.put("Period", p.getPeriod() == null ? null : p.getPeriod().p2);
            // the rows are kept in the currency the org's data is in (its own for DC and EC), as the history reads them
            scope.dimValues.put("Currency", p.getCurrency() == null ? null : p.getCurrency().p1 == null || p.getEntity() == null ? p.getCurrency().p2
                    : IntrReportHelper.getRealCurrencyId(p.getModel().p1, p.getEntity().p1, p.getYear() == null ? null : p.getYear().p1,
                            p.getPeriod() == null ? null : p.getPeriod().p1, p.getCurrency().p1).p2);
            return scope;
        }

        private String storageDim(String field) {
            return kd.fi.bcm.business.extdata.ExtDataServiceHelper.storageDimField(entity, field);
        }

        /**
         * The column of a member of the scope: the report's organisation is kept as org apart from the rows' own
         * Entity field in the transaction data (the history of a report's rows, bcm_intrhistory, reads it so).
         */
        private String scopeColumn(String field) {
            return "bcm_extenddata_bus".equals(entity) && "entity".equals(field) ? "org" : storageDim(field);
        }

        /** The filters of the scope: model, data model and the fixed dimension members. */
        QFilter[] filters() {
            List<QFilter> filters = new ArrayList<>(8);
            filters.add(new QFilter("modelnumber", "=", modelShowNumber));
            filters.add(new QFilter("datamodel", "=", extModelNumber));
            Map<String, String> dimFields = mapped.getDimsFieldMapped(dimValues.keySet().toArray(new String[0]));
            for (Map.Entry<String, String> e : dimValues.entrySet()) {
                if (e.getValue() != null) {
                    filters.add(new QFilter(scopeColumn(dimFields.get(e.getKey())), "=", e.getValue()));
                }
            }
            return filters.toArray(new QFilter[0]);
        }

        /** Field number -> storage column: the extended field's column, else (a dimension field) the dimension's field. */
        Map<String, String> columns(Set<String> fieldNumbers) {
            Map<String, String> result = new java.util.LinkedHashMap<>(fieldNumbers.size());
            if (fieldNumbers.isEmpty()) {
                return result;
            }
            Map<String, String> cols = mapped.getColsFieldMapped(fieldNumbers.toArray(new String[0]));
            Set<String> dims = new java.util.LinkedHashSet<>(fieldNumbers);
            dims.removeAll(cols.keySet());
            Map<String, String> dimFields = new java.util.HashMap<>(16);
            if (!dims.isEmpty()) {
                String[] dimNumbers = new String[dims.size()];
                int i = 0;
                for (String field : dims) {
                    dimNumbers[i++] = IntrReportHelper.getDimNumber(field);
                }
                dimFields = mapped.getDimsFieldMapped(dimNumbers);
            }
            for (String field : fieldNumbers) {
                String column = cols.get(field);
                if (column == null) {
                    column = dimFields.get(IntrReportHelper.getDimNumber(field));
                    column = column == null ? null : storageDim(column);
                }
                if (column != null) {
                    result.put(field, column);
                }
            }
            return result;
        }
    }

    /**
     * The field formulas of the template, as its formula list set them (kept with the template, one field entry row a
     * field): field number -> formula, in the fields' execute order; fields without a formula are left out.
     */
    public static Map<String, String> queryFieldFormulas(Long templateId) {
        Map<String, String> formulas = new java.util.LinkedHashMap<>(16);
        if (templateId == null || !QueryServiceHelper.exists("bcm_papertemplate", templateId)) {
            return formulas;
        }
        DynamicObject tmpl = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
        if (!tmpl.containsProperty("papertemplatefield")) {
            return formulas;
        }
        List<DynamicObject> fields = new ArrayList<>(tmpl.getDynamicObjectCollection("papertemplatefield"));
        fields.sort(java.util.Comparator.comparingInt(field -> field.getInt("executeseq")));
        for (DynamicObject field : fields) {
            String formula = field.getString("formula");
            if (formula != null && !formula.trim().isEmpty()) {
                formulas.put(field.getString("fieldnumber"), formula);
            }
        }
        return formulas;
    }

    /**
     * The values of an extended data model's field (model number, field number) kept for the parameters' scenario,
     * year, period and currency at the given members (dimension number -> member number), one a stored row; the rows
     * of any reporting organisation. Empty when the model or the field is not there.
     */
    public static List<Object> queryExtFieldValues(IntrMergeParam intrMergeParam, String extModelNumber, String fieldNumber, Map<String, String> members) {
        List<Object> values = new ArrayList<>(4);
        DynamicObject ext = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{
                new QFilter("model", "=", intrMergeParam.getModel().p1), new QFilter("number", "=", extModelNumber)});
        IntrDataScope scope = ext == null ? null : IntrDataScope.of(intrMergeParam, ext.getLong("id"));
        String column = scope == null ? null : scope.columns(java.util.Collections.singleton(fieldNumber)).get(fieldNumber);
        if (column == null) {
            return values;
        }
        scope.dimValues.remove("Entity");
        List<QFilter> filters = new ArrayList<>(java.util.Arrays.asList(scope.filters()));
        Map<String, String> dimFields = scope.mapped.getDimsFieldMapped(members.keySet().toArray(new String[0]));
        for (Map.Entry<String, String> member : members.entrySet()) {
            filters.add(new QFilter(scope.storageDim(dimFields.get(member.getKey())), "=", member.getValue()));
        }
        for (DynamicObject stored : QueryServiceHelper.query(scope.entity, column, filters.toArray(new QFilter[0]), "id")) {
            values.add(stored.get(column));
        }
        return values;
    }

    /** The fields of the template's consolidated (merged) table: its merge-side model's fields with buyer and seller fields. */
    public static List<IntrField> queryMergeFieldsForCsl(long tmplId) {
        return mergeNodeFields(tmplId);
    }

    /** The fields of the template's merged table: its merge-side model's fields with buyer and seller fields. */
    public static List<IntrField> queryMergeFieldsForMerge(long tmplId) {
        return mergeNodeFields(tmplId);
    }

    /** The model's extended fields (bcm_extmodelfield) with these numbers, one per number; empty when none. */
    public static List<IntrField> queryExtFieldByNumbers(Long modelId, HashSet<String> fieldNumbers) {
        return queryExtFieldByNumbers(modelId == null ? 0L : modelId.longValue(), fieldNumbers);
    }

    /** The model's extended fields (bcm_extmodelfield) with these numbers, one per number; empty when none. */
    public static List<IntrField> queryExtFieldByNumbers(long modelId, HashSet<String> fieldNumbers) {
        List<IntrField> result = new ArrayList<>(fieldNumbers == null ? 0 : fieldNumbers.size());
        if (fieldNumbers == null || fieldNumbers.isEmpty()) {
            return result;
        }
        QFilter extFilter = new QFilter("extmodelid.model", "=", modelId).and(new QFilter("extfield.number", "in", fieldNumbers));
        QFilter dimFilter = new QFilter("extmodelid.model", "=", modelId).and(new QFilter("extfield.number", "in", fieldNumbers));
        Set<String> seen = new HashSet<>(fieldNumbers.size());
        for (IntrField field : orEmpty(ExtDimHelper.getTmpFields(new QFilter[]{extFilter}, new QFilter[]{dimFilter}))) {
            if (field != null && fieldNumbers.contains(field.getNumber()) && seen.add(field.getNumber())) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * The stored trade row (id and its columns) of the parameters whose values equal the sheet row's
     * cells: for each field its cell (by fieldIndexMap), a member cell compared by its member number;
     * null when no stored row matches.
     */
    public static DynamicObject queryRowDataByCellValue(IntrMergeParam intrMergeParam, List<Cell> row, Map<String,Integer> fieldIndexMap) {
        IntrDataScope scope = IntrDataScope.of(intrMergeParam);
        if (scope == null || row == null || fieldIndexMap == null) {
            return null;
        }
        Map<String, String> columns = scope.columns(new java.util.LinkedHashSet<>(fieldIndexMap.keySet()));
        List<QFilter> filters = new ArrayList<>(java.util.Arrays.asList(scope.filters()));
        for (Map.Entry<String, String> e : columns.entrySet()) {
            Integer index = fieldIndexMap.get(e.getKey());
            Cell cell = index == null || index < 0 || index >= row.size() ? null : row.get(index);
            if (cell == null) {
                continue;
            }
            Object number = cell.getUserObject("number");
            Object value = number != null ? number : cell.getValue();
            if (value != null && !value.toString().isEmpty()) {
                filters.add(new QFilter(e.getValue(), "=", value));
            }
        }
        StringBuilder select = new StringBuilder("id");
        for (String column : new java.util.LinkedHashSet<>(columns.values())) {
            select.append(',').append(column);
        }
        return QueryServiceHelper.queryOne(scope.entity, select.toString(), filters.toArray(new QFilter[0]));
    }

    /** The fields of the template's merged table: its merge-side model's fields with buyer and seller fields. */
    public static List<IntrField> queryMergeFields(long id) {
        return mergeNodeFields(id);
    }

}
