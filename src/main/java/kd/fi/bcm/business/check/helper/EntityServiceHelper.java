package kd.fi.bcm.business.check.helper;

public class EntityServiceHelper {

    public static String getMergeDirectLongNumber(String mergeLongNumber, String orgLongNumber) {
        // The long number of the merge node's direct child on the way down to the organisation
        // ("A!B" for merge "A" and organisation "A!B!C"); the organisation's own when it is not below the node.
        if (mergeLongNumber == null || orgLongNumber == null) {
            return orgLongNumber;
        }
        String prefix = mergeLongNumber + SEP;
        if (!orgLongNumber.startsWith(prefix)) {
            return orgLongNumber;
        }
        int next = orgLongNumber.indexOf(SEP, prefix.length());
        return next < 0 ? orgLongNumber : orgLongNumber.substring(0, next);
    }

    /** Separator of the segments of a member long number. */
    private static final String SEP = "!";


    public static Object getParentLongNumber(String longNumber) {
        // The long numbers of all ancestors ("A", "A!B" for "A!B!C").
        java.util.List<String> parents = new java.util.ArrayList<>(8);
        if (longNumber == null) {
            return parents;
        }
        int index = longNumber.indexOf(SEP);
        while (index > 0) {
            parents.add(longNumber.substring(0, index));
            index = longNumber.indexOf(SEP, index + 1);
        }
        return parents;
    }

    public static Object getSecondLongNumber(String longNumber) {
        // The long number of the second-level ancestor or self ("A!B" for "A!B!C"); a top member keeps its own.
        if (longNumber == null) {
            return null;
        }
        int first = longNumber.indexOf(SEP);
        if (first < 0) {
            return longNumber;
        }
        int second = longNumber.indexOf(SEP, first + 1);
        return second < 0 ? longNumber : longNumber.substring(0, second);
    }
}
