package kd.fi.bcm.business.integration.di;

import java.math.BigDecimal;

import kd.fi.bcm.business.integration.di.model.DIDeriveRule;
import kd.fi.bcm.common.enums.integration.di.DiConditionEnum;

public class DiDeriveRuleHelper {

    /**
     * Whether the value passes the rule's condition. A rule without condition or condition value
     * passes everything. Numbers (Long, BigDecimal values) are compared by value, other values as
     * text; a null value only passes the negative conditions (not like, not in).
     */
    public static boolean filter(DIDeriveRule deriveRule, Object value) {
        DiConditionEnum cond = deriveRule.getConditionEnum();
        String condValue = deriveRule.getConditionValue();
        if (cond == null || condValue == null || condValue.isEmpty()) {
            return true;
        }
        if (value == null) {
            return cond == DiConditionEnum.NOT_LIKE || cond == DiConditionEnum.NOT_IN;
        }
        String text = value.toString();
        switch (cond) {
            case LIKE:
                return text.contains(condValue);
            case LLIKE:
                return text.startsWith(condValue);
            case RLIKE:
                return text.endsWith(condValue);
            case NOT_LIKE:
                return !text.contains(condValue);
            case IN:
                return inList(value, condValue);
            case NOT_IN:
                return !inList(value, condValue);
            case BETWEEN:
                String[] bounds = condValue.split(",", -1);
                if (bounds.length < 2) {
                    return false;
                }
                String low = bounds[0].trim();
                String high = bounds[1].trim();
                return (low.isEmpty() || compare(value, low) >= 0) && (high.isEmpty() || compare(value, high) <= 0);
            default:
                return true;
        }
    }

    private static boolean inList(Object value, String condValue) {
        for (String s : condValue.split(",")) {
            String item = s.trim();
            if (!item.isEmpty() && compare(value, item) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares the value with one condition value: by number for numeric values, else as text. */
    private static int compare(Object value, String condValue) {
        if (value instanceof Number) {
            try {
                return new BigDecimal(value.toString()).compareTo(new BigDecimal(condValue));
            } catch (NumberFormatException e) {
                return value.toString().compareTo(condValue);
            }
        }
        return value.toString().compareTo(condValue);
    }

}
