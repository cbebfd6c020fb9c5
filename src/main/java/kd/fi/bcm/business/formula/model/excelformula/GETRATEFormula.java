package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/** The exchange rate function GETRATE(rate type, from currency, to currency, ...). */
public class GETRATEFormula extends Formula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "GETRATE";

    public GETRATEFormula() {
        super(NAME);
    }
}
