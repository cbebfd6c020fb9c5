package kd.fi.bcm.business.chkcheck.model;

public class VTFormula {
    private Object pair;

    public VTFormula(String arg0) {
    }

    public FormulaWithTempMemStr getFormulaToMemStr(String arg0) {
        // TODO behaviour
        return null;
    }

    public Object getPair() {
        return pair;
    }

    public static class FormulaWithTempMemStr {
    }
}
