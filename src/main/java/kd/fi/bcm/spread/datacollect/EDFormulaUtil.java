// Whole engine (the extended data formula engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class EDFormulaUtil implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String EDC = "edc";

    public static boolean checkHasSumCal(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return false;
    }

    public static kd.fi.bcm.spread.domain.Cell getXSumCellUnitCell(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.spread.domain.Cell p1) {
        return null;
    }

    public static void calExtFormula(String p0, kd.fi.bcm.spread.domain.view.SpreadManager p1) {
        
    }
}
