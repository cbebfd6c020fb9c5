package kd.fi.bcm.business.formula.model;

import java.util.List;

public class FormulaPoolManager {

    public List<IFormula> pull(String text) {
        // PENDING formplugin/convertdifference/ConvertDiffInfoEditPlugin.java:457; formplugin/convertdifference/ConvertDiffInfoEditPlugin.java:465
        return null;
    }

    public Object iterator() {
        // PENDING formplugin/checkupchk/CheckedFormulaPlugin.java:506; formplugin/checkupchk/CheckedFormulaPlugin.java:743
        return null;
    }

}
