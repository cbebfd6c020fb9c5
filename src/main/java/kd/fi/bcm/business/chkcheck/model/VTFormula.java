package kd.fi.bcm.business.chkcheck.model;

import java.util.Map;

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
        private Map<String,String> dimToMem_Num;
        private String tempNum;

        public Map<String,String> getDimToMem_Num() {
            return dimToMem_Num;
        }

        public String getTempNum() {
            return tempNum;
        }
    }
}
