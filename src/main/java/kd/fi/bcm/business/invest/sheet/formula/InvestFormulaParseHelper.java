package kd.fi.bcm.business.invest.sheet.formula;


public class InvestFormulaParseHelper {

    public static Object createFunctionExpr(String text, Object[] objects) {
        // PENDING formplugin/adjust/GetJLEntryFormulaPlugin.java:214; formplugin/invest/InvGetJLEntryFormulaPlugin.java:403
        return null;
    }

}
