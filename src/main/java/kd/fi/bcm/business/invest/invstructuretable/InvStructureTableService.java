package kd.fi.bcm.business.invest.invstructuretable;

import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;

public class InvStructureTableService {

    public InvStructureTableService(InvStructureContext ctx, String text) {
        // ctx
        // text
    }

    public BusinessResult generate() {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:580
        return null;
    }

    public static Object getMaxShareholderLevel() {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:1094; formplugin/invest/InvRelationReportPlugin.java:1203
        return null;
    }

    public static Object getMaxCompanyLevel() {
        // PENDING formplugin/invest/InvRelationReportPlugin.java:1140
        return null;
    }

}
