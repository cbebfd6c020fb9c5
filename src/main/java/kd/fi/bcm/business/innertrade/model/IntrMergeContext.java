package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields inner-trade data is merged on, taken from the template's merge fields: all merge
 * field numbers, the join keys (fields marked join key) that pair a seller's rows with a buyer's,
 * and the unique keys (fields marked unique) of either side, and the formulas of the template's
 * fields. Buyer and seller rows share the template's fields, so both sides use the same field map.
 */
public class IntrMergeContext {

    private final List<String> mergeFields = new ArrayList<>();
    private final Map<String, IntrField> mergeFieldMap = new LinkedHashMap<>();
    private final List<String> joinKeys = new ArrayList<>();
    private final List<String> uniqueKeys = new ArrayList<>();
    private final Map<String, String> fieldFormulas = new LinkedHashMap<>();

    public IntrMergeContext(IntrMergeParam intrParam) {
        List<IntrField> fields = intrParam == null || intrParam.getTemplateId() == null ? null
                : kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper.queryMergeFields(intrParam.getTemplateId());
        if (fields == null) {
            return;
        }
        fieldFormulas.putAll(kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper.queryFieldFormulas(intrParam.getTemplateId()));
        for (IntrField f : fields) {
            mergeFields.add(f.getNumber());
            mergeFieldMap.put(f.getNumber(), f);
            if (f.isJoinKey()) {
                joinKeys.add(f.getNumber());
            }
            if (f.isUnique()) {
                uniqueKeys.add(f.getNumber());
            }
        }
    }

    public List<String> getMergeFields() {
        return mergeFields;
    }

    public Map<String, IntrField> getMergeFieldMap() {
        return mergeFieldMap;
    }

    public List<String> getJoinKeys() {
        return joinKeys;
    }

    /** Field number -> the field's formula, in the fields' execute order (the fields that have one). */
    public Map<String, String> getFieldFormulas() {
        return fieldFormulas;
    }

    public List<String> getBuyerUniqueKeys() {
        return uniqueKeys;
    }

    public Map<String, IntrField> getBuyerFieldMap() {
        return mergeFieldMap;
    }

    public List<String> getSellerUniqueKeys() {
        return uniqueKeys;
    }

    public Map<String, IntrField> getSellerFieldMap() {
        return mergeFieldMap;
    }
}
