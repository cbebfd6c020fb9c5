package kd.fi.bcm.business.formula.rptformula;

public class RptDateFormula {
}
