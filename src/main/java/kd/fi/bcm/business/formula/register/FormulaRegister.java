package kd.fi.bcm.business.formula.register;

import java.util.List;

public class FormulaRegister {

    public static void reExternalFormulaResister() {
        // PENDING formplugin/intergration/DataCollectLogPlugin.java:183
    }

    public static List<String> getExcelNotSupportFormulas() {
        // PENDING formplugin/report/formula/ReportFormulaUtil.java:199; formplugin/report/floatreport/FloatLogicImpl.java:800
        return null;
    }

    public static void changeInnerRegisterFormulas(boolean flag) {
        // PENDING formplugin/intergration/DataCollectLogPlugin.java:185
    }

}
