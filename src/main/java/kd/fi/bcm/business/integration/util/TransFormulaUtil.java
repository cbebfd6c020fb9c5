package kd.fi.bcm.business.integration.util;


public class TransFormulaUtil {

    public static String transGLGroup2Acct(String formulaStr) {
        // Missing: the GL group expression syntax and its ACCT formula form are not in this repo.
        return null;
    }

}
