package kd.fi.bcm.business.formula.rptformula;

public class RptDateFormula {
    public Object getPeriodLastDay(int index, int index2, int index3) {
        // PENDING formplugin/excel/action/ExcelLoadAction.java:803
        return null;
    }

}
