package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.List;

public class TransformUtils {

    /** The field name in lower case (null stays null). */
    public static String toLowerCase(String fieldname1) {
        return fieldname1 == null ? null : fieldname1.toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String reportitemcodeTransform(String fieldname1, String fieldvalue1, String fieldname2, String fieldvalue2) {
        // Missing: the field transform rules (reportitemcode/workaccount) are not in this repo.
        return null;
    }

    public static String sourceC1Transform(String fieldname1, String fieldvalue1, String fieldvalue2) {
        // Missing: the field transform rules (sourcec1/location) are not in this repo.
        return null;
    }

    public static String transform(String fieldname1, String fieldvalue1) {
        // Missing: the field transform rules are not in this repo.
        return null;
    }

    /** Whether the dimension is the scheme's source account dimension (numbers compared ignoring case). */
    public static boolean isSrcAccount(String account, String srcAccountNum) {
        return account != null && account.equalsIgnoreCase(srcAccountNum);
    }

    /**
     * How specific a source-account mapping scope is, so that more specific rows win: "priority" is
     * the number of characters fixed by the scope - the whole number for an exact account, the text
     * before the wildcard for a like pattern ("10%" gives 2), the shared prefix of the two ends for
     * a range ("1001..1099" or "1001~1099" gives 2), the smallest of the items for a list
     * ("1001,1002" gives 4); "type" names the scope (exact, like, range, include). Not the source
     * account, or no value: priority -1.
     */
    public static java.util.Map<String, Object> analysisScope(String account, String srcAccountNum, Object value) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        String v = value == null ? "" : value.toString().trim();
        if (!isSrcAccount(account, srcAccountNum) || v.isEmpty()) {
            result.put("type", "none");
            result.put("priority", -1);
            return result;
        }
        String[] range = v.split("\\.\\.|~", -1);
        if (range.length == 2) {
            String a = range[0].trim();
            String b = range[1].trim();
            int n = 0;
            while (n < a.length() && n < b.length() && a.charAt(n) == b.charAt(n)) {
                n++;
            }
            result.put("type", "range");
            result.put("priority", n);
        } else if (v.contains(",")) {
            int min = Integer.MAX_VALUE;
            for (String item : v.split(",")) {
                min = Math.min(min, fixedLength(item.trim()));
            }
            result.put("type", "include");
            result.put("priority", min == Integer.MAX_VALUE ? -1 : min);
        } else if (v.contains("%") || v.contains("*")) {
            result.put("type", "like");
            result.put("priority", fixedLength(v));
        } else {
            result.put("type", "exact");
            result.put("priority", v.length());
        }
        return result;
    }

    private static int fixedLength(String pattern) {
        int i = 0;
        while (i < pattern.length() && pattern.charAt(i) != '%' && pattern.charAt(i) != '*') {
            i++;
        }
        return i;
    }

}
