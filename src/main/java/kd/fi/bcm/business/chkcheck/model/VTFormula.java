package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;

public class VTFormula {
    private Pair<String,List<IFormula>> pair;

    public VTFormula(String arg0) {
    }

    public FormulaWithTempMemStr getFormulaToMemStr(String arg0) {
        // TODO behaviour
        return null;
    }

    public Pair<String,List<IFormula>> getPair() {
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
