package kd.fi.bcm.common.enums;

public enum ConvertFormulaEnum {
    BALANCE1("1", "期末汇率", "EndRate", "EndRate"),
    BALANCE2("2", "平均汇率", "AvgRate", "AvgRate"),
    PROFITLOSS1("3", "期末汇率", "EndRate", "EndRate"),
    PROFITLOSS2("4", "平均汇率", "AvgRate", "AvgRate"),
    PROFITLOSS3("5", "累计平均汇率", "CurYearAvgRate", "CurYearAvgRate"),
    RIGHTS1("6", "历史汇率", "HisRate", "HisRate");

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
            if (String.valueOf(e.index).equals(String.valueOf(index))) {
                return e;
            }
        }
        return null;
    }
}
