package kd.fi.bcm.business.formula.model.chk;

import kd.fi.bcm.business.formula.model.Formula;

/** A call of an extended (user-registered) function; its name keeps its case. */
public class XFormula extends Formula {

    private static final long serialVersionUID = 1L;

    public XFormula(String name) {
        super(name);
    }
}
