package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which operations of the adjustment pages check the user's data permission first.
 */
public class AdjustControlConstant {

    /** The adjustment report page. */
    public static final String ReportPage = "adjust_report";

    private static final Map<String, List<String>> CONTROLLED = new HashMap<>();

    static {
        CONTROLLED.put(ReportPage, Collections.unmodifiableList(Arrays.asList("btn_save", "btn_submit")));
    }

    private AdjustControlConstant() {
    }

    /** Whether the operation (button key) of the page checks data permission. */
    public static boolean isBtnDataPermControl(String page, String operationKey) {
        List<String> ops = CONTROLLED.get(page);
        return ops != null && operationKey != null && ops.contains(operationKey.toLowerCase(java.util.Locale.ENGLISH));
    }
}
