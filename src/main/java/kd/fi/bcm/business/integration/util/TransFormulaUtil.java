package kd.fi.bcm.business.integration.util;


public class TransFormulaUtil {

    public static String transGLGroup2Acct(String formulaStr) {
        // PENDING formplugin/intergration/formula/FormulaList.java:343
        return null;
    }

}
