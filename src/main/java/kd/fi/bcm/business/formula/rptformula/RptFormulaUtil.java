package kd.fi.bcm.business.formula.rptformula;

import java.util.List;

public class RptFormulaUtil {
    public static final List<Object> rptformulas = null;

}
