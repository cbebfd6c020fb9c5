package kd.fi.bcm.business.invest.invstructuretable;

import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.model.BusinessResult;

public class InvStructureTableService {

    public InvStructureTableService(InvStructureContext ctx, String text) {
        // ctx
        // text
    }

    /**
     * Generates the structure table (bcm_invstructuretable) of the context.
     * Missing: the generation from shareholdings (an engine not in this repo); the result reports that
     * nothing was generated (a tip, which the caller's success message does not replace).
     */
    public BusinessResult generate() {
        BusinessResult r = new BusinessResult();
        r.add(BusinessResult.NotificationEnum.TIP, "structure table generation is not available");
        return r;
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
