package kd.fi.bcm.business.invest.invstructuretable;

/** Recalculation of dynamic stock ratios; holds the calculation ranges callers choose from. */
public class InvDynamicStockService {

    /** Which orgs a recalculation covers: the selected org only, or it with all orgs below it. */
    public enum CalcRangeEnum {
        self(0), includeSub(1);

        private final int code;

        CalcRangeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
