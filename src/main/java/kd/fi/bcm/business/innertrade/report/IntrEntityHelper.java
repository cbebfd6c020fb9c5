package kd.fi.bcm.business.innertrade.report;

/** Checks on the orgs of inner-trade rows, by their long numbers (numbers from the root joined by "!"). */
public class IntrEntityHelper {

    /**
     * Whether the org with parentLongNumber is the direct common parent of the two orgs: the
     * deepest org above both of them (their long numbers' shared leading part).
     */
    public static boolean checkCommonParentEntity(String parentLongNumber, String longNumber, String longNumber2) {
        if (parentLongNumber == null || longNumber == null || longNumber2 == null) {
            return false;
        }
        String[] a = longNumber.split("!");
        String[] b = longNumber2.split("!");
        StringBuilder common = new StringBuilder();
        // the orgs themselves are not their own parents: compare only the levels above each
        for (int i = 0; i < a.length - 1 && i < b.length - 1 && a[i].equals(b[i]); i++) {
            common.append(i == 0 ? "" : "!").append(a[i]);
        }
        return parentLongNumber.equals(common.toString());
    }
}
