package kd.fi.bcm.business.check.helper;

public class EntityServiceHelper {

    public static String getMergeDirectLongNumber(String arg0, String arg1) {
        // The long number of the merge node's direct child on the way down to the organisation
        // ("A!B" for merge "A" and organisation "A!B!C"); the organisation's own when it is not below the node.
        if (arg0 == null || arg1 == null) {
            return arg1;
        }
        String prefix = arg0 + SEP;
        if (!arg1.startsWith(prefix)) {
            return arg1;
        }
        int next = arg1.indexOf(SEP, prefix.length());
        return next < 0 ? arg1 : arg1.substring(0, next);
    }

    /** Separator of the segments of a member long number. */
    private static final String SEP = "!";


    public static Object getParentLongNumber(String arg0) {
        // The long numbers of all ancestors ("A", "A!B" for "A!B!C").
        java.util.List<String> parents = new java.util.ArrayList<>(8);
        if (arg0 == null) {
            return parents;
        }
        int index = arg0.indexOf(SEP);
        while (index > 0) {
            parents.add(arg0.substring(0, index));
            index = arg0.indexOf(SEP, index + 1);
        }
        return parents;
    }

    public static Object getSecondLongNumber(String arg0) {
        // The long number of the second-level ancestor or self ("A!B" for "A!B!C"); a top member keeps its own.
        if (arg0 == null) {
            return null;
        }
        int first = arg0.indexOf(SEP);
        if (first < 0) {
            return arg0;
        }
        int second = arg0.indexOf(SEP, first + 1);
        return second < 0 ? arg0 : arg0.substring(0, second);
    }
}
