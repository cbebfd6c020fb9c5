package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;

public class FormulaChecker implements Serializable {

    private static final long serialVersionUID = 1L;

    /** True when the formula holds only Excel functions (no report functions); see FormulaCheckModel. */
    public boolean checkIsOnlyExcel(String formula) {
        return new FormulaCheckModel().isOnlyExcel(formula);
    }
}
