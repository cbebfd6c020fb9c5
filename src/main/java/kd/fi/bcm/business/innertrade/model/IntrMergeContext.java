package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields inner-trade data is merged on, taken from the template's merge fields: all merge
 * field numbers, the join keys (fields marked join key) that pair a seller's rows with a buyer's,
 * and the formulas of the template's fields; the seller side's and the buyer side's fields and unique
 * keys (fields marked unique) are those of the template's seller and purchaser data models, the merge
 * side's where the template names no such model (the merge side's rows are keyed by the buyer's).
 */
public class IntrMergeContext {

    private final List<String> mergeFields = new ArrayList<>();
    private final Map<String, IntrField> mergeFieldMap = new LinkedHashMap<>();
    private final List<String> joinKeys = new ArrayList<>();
    private final Map<String, String> fieldFormulas = new LinkedHashMap<>();
    private final Map<String, IntrField> sellerFieldMap = new LinkedHashMap<>();
    private final List<String> sellerUniqueKeys = new ArrayList<>();
    private final Map<String, IntrField> buyerFieldMap = new LinkedHashMap<>();
    private final List<String> buyerUniqueKeys = new ArrayList<>();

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
        }
        side(kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper.querySellerFields(intrParam.getTemplateId()), fields, sellerFieldMap, sellerUniqueKeys);
        side(kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper.queryBuyerFields(intrParam.getTemplateId()), fields, buyerFieldMap, buyerUniqueKeys);
    }

    /** A side's fields (the merge side's when it has none) by number, and the numbers of those marked unique. */
    private static void side(List<IntrField> sideFields, List<IntrField> mergeSideFields, Map<String, IntrField> fieldMap, List<String> unique) {
        for (IntrField f : sideFields.isEmpty() ? mergeSideFields : sideFields) {
            fieldMap.put(f.getNumber(), f);
            if (f.isUnique()) {
                unique.add(f.getNumber());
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
        return buyerUniqueKeys;
    }

    public Map<String, IntrField> getBuyerFieldMap() {
        return buyerFieldMap;
    }

    public List<String> getSellerUniqueKeys() {
        return sellerUniqueKeys;
    }

    public Map<String, IntrField> getSellerFieldMap() {
        return sellerFieldMap;
    }
}
