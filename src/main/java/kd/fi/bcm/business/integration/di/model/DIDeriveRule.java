/*
 * Turns the rows of a derive-rule entry into DIDeriveRule objects, one for each filled row that
 * has a numbered base field. The fields are private and have no setters, so transform is the only
 * place that sets them; DiDeriveRuleHelper.filter later reads the condition enum and value to
 * decide whether a value passes.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;
import kd.fi.bcm.common.enums.integration.di.DIRuleEnum;
import kd.fi.bcm.common.enums.integration.di.DiDeriveRuleFieldTypeEnum;


public class DIDeriveRule {
    private String fieldName;
    private DiDeriveRuleFieldTypeEnum fieldTypeEnum;
    private DIRuleEnum codeRuleEnum;
    private String codeRuleValue;
    private DiConditionEnum conditionEnum;
    private String conditionValue;

    public String getFieldName() {
        return fieldName;
    }

    public DiDeriveRuleFieldTypeEnum getFieldTypeEnum() {
        return fieldTypeEnum;
    }

    public DIRuleEnum getCodeRuleEnum() {
        return codeRuleEnum;
    }

    public String getCodeRuleValue() {
        return codeRuleValue;
    }

    /** The condition of the rule; null when the row sets none. */
    public DiConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    /** The condition value as entered (several values joined by ','). */
    public String getConditionValue() {
        return conditionValue;
    }

    /**
     * One rule per filled row of the rule entry (rows with neither condition nor code rule are
     * skipped, as on save); the field name is the prefix text followed by the number of the row's
     * base field.
     */
    public static List<DIDeriveRule> transform(DynamicObjectCollection details, String prefix) {
        // Sized to the row count up front; a null collection yields an empty list rather than
        // null.
        List<DIDeriveRule> rules = new ArrayList<>(details == null ? 0 : details.size());
        if (details == null) {
            return rules;
        }
        for (DynamicObject e : details) {
            String conditontype = e.getString("conditontype");
            String conditonvalue = e.getString("conditonvalue");
            String coderule = e.getString("coderule");
            String coderulevalue = e.getString("coderulevalue");
            // Any one non-empty text keeps the row, so a row holding only coderulevalue survives
            // but ends up with a null code rule value.
            if (isEmpty(conditontype) && isEmpty(conditonvalue) && isEmpty(coderule) && isEmpty(coderulevalue)) {
                continue;
            }
            Object base = e.get("basefield");
            String number = base instanceof DynamicObject ? ((DynamicObject) base).getString("number") : null;
            // Rows whose base field is missing, is not a DynamicObject, or has no number are
            // dropped without notice.
            if (number == null) {
                continue;
            }
            DIDeriveRule rule = new DIDeriveRule();
            // A null prefix counts as empty; prefix src_ with number account gives src_account.
            rule.fieldName = (prefix == null ? "" : prefix) + number;
            rule.fieldTypeEnum = DiDeriveRuleFieldTypeEnum.getEnumByCode(e.getString("fieldtype"));
            rule.conditionEnum = isEmpty(conditontype) ? null : DiConditionEnum.getEnumByCode(conditontype);
            rule.conditionValue = conditonvalue;
            rule.codeRuleEnum = codeRule(coderule);
            // The value is kept only when the code rule text resolved to an enum constant.
            rule.codeRuleValue = rule.codeRuleEnum == null ? null : coderulevalue;
            rules.add(rule);
        }
        return rules;
    }

    private static DIRuleEnum codeRule(String coderule) {
        if (isEmpty(coderule)) {
            return null;
        }
        for (DIRuleEnum r : DIRuleEnum.values()) {
            // Matches either the constant's value or its name, ignoring case; the first match in
            // declaration order wins, and unknown text gives null.
            if (r.getValue().equalsIgnoreCase(coderule) || r.name().equalsIgnoreCase(coderule)) {
                return r;
            }
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only text counts as filled here.
        return s == null || s.isEmpty();
    }

}
