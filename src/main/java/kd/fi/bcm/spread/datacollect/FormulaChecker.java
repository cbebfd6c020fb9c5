package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class FormulaChecker implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object checkIsOnlyExcel(String p0) {
        return null;
    }
}
