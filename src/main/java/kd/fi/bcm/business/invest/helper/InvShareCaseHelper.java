package kd.fi.bcm.business.invest.helper;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.model.InvShareCase;

public class InvShareCaseHelper {

    public static InvShareCase getDefaultCaseBy(long modelId) {
        // PENDING formplugin/invest/sheet/formula/GetInvPerFormulaPlugin.java:101
        return null;
    }

    public static QFilter getScopeFilter(Long modelId) {
        // PENDING formplugin/invest/sheet/formula/GetInvPerFormulaPlugin.java:108
        return null;
    }

    public static QFilter getScopeFilter(long modelId) {
        // PENDING formplugin/invest/InvShareCaseListPlugin.java:36
        return null;
    }

    public static InvShareCase getInvShareCaseById(long id) {
        // PENDING formplugin/invest/InvShareCaseListPlugin.java:68
        return null;
    }

    public static boolean isReadOnly(InvShareCase refresh) {
        // PENDING formplugin/invest/InvShareCaseListPlugin.java:71; formplugin/invest/InvShareRelaListPlugin.java:342
        return false;
    }

}
