package kd.fi.bcm.business.util;

import kd.fi.bcm.business.model.formula.Formula;


import java.util.List;

public class ResourcesLoaderUtil {

    public static Formula getFormulaByNumber(String selectedNodeNumber) {
        // PENDING formplugin/intergration/formula/RptFormulaPlugin.java:344; formplugin/intergration/formula/RptFormulaPlugin.java:547
        return null;
    }

    public static List<Object> getMapListFromResources(String text) {
        // PENDING formplugin/adjust/AdjustFormulaRegisterHelper.java:43; formplugin/invest/sheet/formula/InvestFormulaRegisterHelper.java:39
        return null;
    }

    public static Formula getFormulaFromResources(String text) {
        // PENDING formplugin/adjust/AdjustFormulaRegisterHelper.java:137; formplugin/invest/sheet/formula/InvestFormulaRegisterHelper.java:163
        return null;
    }

}
