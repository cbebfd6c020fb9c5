/*
 * Parses a check formula once at construction into a skeleton string and its function calls, and
 * separately splits single cell-reference strings into a template number and dimension-to-member
 * pairs; the two paths share no state.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;

public class VTFormula {
    /**
     * Stays null when the constructor got a null formula, so getPair callers must handle null.
     */
    private Pair<String,List<IFormula>> pair;

    public VTFormula(String formula) {
        // The full formula parsed into its skeleton and its calls (each with its UUID).
        if (formula != null) {
            this.pair = kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper.parseFormula(formula);
        }
    }

    public FormulaWithTempMemStr getFormulaToMemStr(String cellReference) {
        // Splits a cell reference V("@TMP.<template>","A.Cash","C.x",...) into the template
        // number and a map of dimension short number to member number ("short.number" or
        // "short@number").
        FormulaWithTempMemStr result = new FormulaWithTempMemStr();
        // The map is non-null even for a null reference, while tempNum stays null when no "@TMP."
        // item is found.
        result.dimToMem_Num = new java.util.HashMap<>(16);
        if (cellReference == null) {
            return result;
        }
        // Only double-quoted arguments are read; e.g. V("@TMP.BS01","A.Cash") gives tempNum "BS01"
        // and {A: Cash}.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"").matcher(cellReference);
        while (m.find()) {
            String item = m.group(1).trim();
            // Checked before the separator search because the template item itself contains a dot;
            // a later template item overwrites an earlier one.
            if (item.startsWith("@TMP.")) {
                result.tempNum = item.substring("@TMP.".length());
                continue;
            }
            int dot = item.indexOf('.');
            int at = item.indexOf('@');
            // The separator is whichever of '.' or '@' comes first, so "A.x@y" maps A to "x@y".
            int sep = dot < 0 ? at : (at < 0 ? dot : Math.min(dot, at));
            // Items with no separator, or with it at the start or end such as "A." or ".x", are
            // dropped.
            if (sep > 0 && sep < item.length() - 1) {
                // A repeated dimension keeps the member of its last occurrence.
                result.dimToMem_Num.put(item.substring(0, sep), item.substring(sep + 1));
            }
        }
        return result;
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
