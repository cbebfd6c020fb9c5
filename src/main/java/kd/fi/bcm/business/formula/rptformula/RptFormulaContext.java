package kd.fi.bcm.business.formula.rptformula;


public class RptFormulaContext {
    private Object result;

    public Object getResult() {
        return result;
    }

}
