package kd.fi.bcm.business.formula.register;


public class FormulaConfig {

    public static Object getInstance() {
        // PENDING formplugin/intergration/DataCollectLogPlugin.java:184; formplugin/intergration/formula/RptFormulaPlugin.java:76
        return null;
    }

}
