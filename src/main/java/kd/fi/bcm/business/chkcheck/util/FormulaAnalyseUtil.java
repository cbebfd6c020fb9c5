package kd.fi.bcm.business.chkcheck.util;

import java.util.Map;

public class FormulaAnalyseUtil {

    public static Map<String,String> packFormulaResult(String arg0) {
        // TODO behaviour
        return null;
    }
}
