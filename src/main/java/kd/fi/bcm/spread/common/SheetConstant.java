package kd.fi.bcm.spread.common;

/**
 * Keys of sheet-level user data.
 */
public class SheetConstant {

    /** Whether only the periods up to the current one are shown. */
    public static final String ISONLYSHOWBEFCURPERIOD = "isOnlyShowBefCurPeriod";

    private SheetConstant() {
    }
}
