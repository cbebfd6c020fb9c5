package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/** The spreadsheet function IF(condition, value if true, value if false). */
public class IFFormula extends Formula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "IF";

    public IFFormula() {
        super(NAME);
    }
}
