package kd.fi.bcm.business.formula.model.chk;

public class XFormula {
}
