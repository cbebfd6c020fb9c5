/*
 * Lists the scopes a business rule can run in. Each has a stored code "0" to "5", an upper-case
 * showNumber and a description. getEnumByCode and getEnumByShowNumber resolve either key back to a
 * constant by a linear scan, and both return null on a miss.
 */
package kd.fi.bcm.common.enums.rule;

public enum BizRuleExecuteTypeEnum {
    ALL("0", "ALL", "全部"),
    RPT_ONLY("1", "RPT", "仅报表"),
    EQUITY_ONLY("2", "EQUITY", "仅权益"),
    INVEST_ONLY("3", "INVEST", "仅投资"),
    XSYN_ONLY("4", "XSYN", "仅协同"),
    ADJEJE_ONLY("5", "ADJEJE", "仅调整抵销");

    public final String code;
    public final String showNumber;
    public final String description;

    BizRuleExecuteTypeEnum(String code, String showNumber, String description) {
        this.code = code;
        this.showNumber = showNumber;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getDescription() {
        return description;
    }

    /** The constant whose code is the given one; null when none is. */
    public static BizRuleExecuteTypeEnum getEnumByCode(String code) {
        for (BizRuleExecuteTypeEnum e : values()) {
            // For example, code "3" gives INVEST_ONLY.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose showNumber is the given one; null when none is. */
    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String showNumber) {
        for (BizRuleExecuteTypeEnum e : values()) {
            // The showNumber is matched exactly, so "rpt" does not resolve to RPT_ONLY; only "RPT"
            // does.
            if (e.showNumber.equals(showNumber)) {
                return e;
            }
        }
        return null;
    }
}
