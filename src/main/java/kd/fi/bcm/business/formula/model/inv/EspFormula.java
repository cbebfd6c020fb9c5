package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;

/** The sheet function ESP(...) of investment sheets: a value taken from the sheet itself. */
public class EspFormula extends Formula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "ESP";

    public EspFormula() {
        super(NAME);
    }
}
