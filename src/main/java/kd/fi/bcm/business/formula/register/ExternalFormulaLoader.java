package kd.fi.bcm.business.formula.register;


public class ExternalFormulaLoader {

    public static Object getInstance() {
        // PENDING formplugin/adjust/AdjustFormulaRegisterHelper.java:46; formplugin/invest/sheet/formula/InvestFormulaRegisterHelper.java:63
        return null;
    }

}
