package kd.fi.bcm.business.formula.model.adjust;


public class GetJLEntryFormula {

    /**
     * Splits one "shortnumber.member" item of GETJLENTRY's dimension argument into the dimension
     * short number and the member number (the member may itself contain dots).
     */
    public static String[] splitDimAndMemb(String itemStr) {
        if (itemStr == null) {
            return new String[]{"", ""};
        }
        int i = itemStr.indexOf('.');
        return i < 0 ? new String[]{itemStr.trim(), ""} : new String[]{itemStr.substring(0, i).trim(), itemStr.substring(i + 1).trim()};
    }

}
