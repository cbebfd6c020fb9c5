package kd.fi.bcm.common.trace;

import java.io.Serializable;

/**
 * Cuts a cube trace id apart. The decimal text of a trace id ends with the rule part (eight digits,
 * "00000000" when no rule wrote the cell); the digits before it are the unique id of the trace log row.
 */
public class OlapComTraceUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int RULE_ID_LENGTH = 8;

    public static long subUniqueidFromOlap(String olapTraceId) {
        String digits = olapTraceId == null ? "" : olapTraceId.trim();
        if (digits.length() <= RULE_ID_LENGTH) {
            return 0L;
        }
        return Long.parseLong(digits.substring(0, digits.length() - RULE_ID_LENGTH));
    }

    public static String subRuleIdFromOlap(String olapTraceId) {
        String digits = olapTraceId == null ? "" : olapTraceId.trim();
        if (digits.length() <= RULE_ID_LENGTH) {
            return "00000000";
        }
        return digits.substring(digits.length() - RULE_ID_LENGTH);
    }

    /** The rule part of a business rule's id: its last eight digits, zero-padded on the left. */
    public static String subRuleId(String ruleId) {
        String digits = ruleId == null ? "" : ruleId.trim();
        if (digits.length() >= RULE_ID_LENGTH) {
            return digits.substring(digits.length() - RULE_ID_LENGTH);
        }
        StringBuilder sb = new StringBuilder(RULE_ID_LENGTH);
        for (int i = digits.length(); i < RULE_ID_LENGTH; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
