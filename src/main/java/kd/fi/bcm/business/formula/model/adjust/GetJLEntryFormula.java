package kd.fi.bcm.business.formula.model.adjust;


public class GetJLEntryFormula {

    public static String[] splitDimAndMemb(String itemStr) {
        // PENDING formplugin/adjust/GetJLEntryFormulaPlugin.java:178; formplugin/invest/InvGetJLEntryFormulaPlugin.java:225
        return null;
    }

}
