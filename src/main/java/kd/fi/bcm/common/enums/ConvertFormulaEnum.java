/*
 * Conversion formulas for balance, profit-and-loss and equity accounts. Each has a text index from
 * "1" to "6", the rate's name, the formula text shown to users, and the number of the conversion
 * factor it uses.
 */
package kd.fi.bcm.common.enums;

public enum ConvertFormulaEnum {
    // formula: the conversion as CvtFormulaUtil shows it, "<converted>=<amount>*<rate>" (the amount part before '*' is shown)
    BALANCE1("1", "期末汇率", "折算金额=金额*期末汇率", "EndRate"),
    BALANCE2("2", "平均汇率", "折算金额=金额*平均汇率", "AvgRate"),
    /**
     * Indexes 3 and 4 repeat the name, formula and factor of 1 and 2. Only the index tells the
     * account group apart.
     */
    PROFITLOSS1("3", "期末汇率", "折算金额=金额*期末汇率", "EndRate"),
    PROFITLOSS2("4", "平均汇率", "折算金额=金额*平均汇率", "AvgRate"),
    /**
     * CurYearAvgRate is the same number that CvtFactorEnum and CvtFactorEnum4Edit use.
     */
    PROFITLOSS3("5", "累计平均汇率", "折算金额=金额*累计平均汇率", "CurYearAvgRate"),
    RIGHTS1("6", "历史汇率", "折算金额=金额*历史汇率", "HisRate");

    public final String index;
    public final String name;
    public final String formula;
    public final String cvtFactor;

    ConvertFormulaEnum(String index, String name, String formula, String cvtFactor) {
        this.index = index;
        this.name = name;
        this.formula = formula;
        this.cvtFactor = cvtFactor;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getFormula() {
        return formula;
    }

    public String getCvtFactor() {
        return cvtFactor;
    }

    /** The constant whose index is the given one; null when none is. */
    public static ConvertFormulaEnum getConvertFormulaByIndex(Object index) {
        for (ConvertFormulaEnum e : values()) {
            // Both sides go through String.valueOf, so an Integer 3 or the text "3" both find
            // PROFITLOSS1. null becomes "null" and matches nothing.
            if (String.valueOf(e.index).equals(String.valueOf(index))) {
                return e;
            }
        }
        return null;
    }
}
