package kd.fi.bcm.business.util;

/** Currency member helpers. */
public class CurrencyTool {

    /**
     * Whether the currency member is a relative (translation) currency - EC, DC or PC - whose
     * actual currency depends on the org rather than a fixed currency.
     */
    public static boolean isTransCurrency(String memNum) {
        return TransMemberUtil.EC.equalsIgnoreCase(memNum) || TransMemberUtil.DC.equalsIgnoreCase(memNum)
                || TransMemberUtil.PC.equalsIgnoreCase(memNum);
    }
}
