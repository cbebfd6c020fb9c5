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

    /** How many shareholder columns (shareholder1..N) the structure table shows. */
    public static int getMaxShareholderLevel() {
        return 10;
    }

    /** How many company level columns (companylevel1..N) the structure table shows. */
    public static int getMaxCompanyLevel() {
        return 10;
    }

}
