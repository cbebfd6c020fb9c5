// Whole engine (the report formula checker): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class FormulaChecker implements Serializable {

    private static final long serialVersionUID = 1L;

    /** True when the formula holds only Excel functions (no report functions); see FormulaCheckModel. */
    public boolean checkIsOnlyExcel(String p0) {
        return new FormulaCheckModel().isOnlyExcel(p0);
    }
}
