package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class PeriodUtils implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.util.List SPECIAL_MONTH_PERIOD = null;
    public static final String STANDARD_MONTH_PERIOD = "standard_month_period";

    public static boolean isFirstPeriod(String p0) {
        return false;
    }

    public static boolean isFirstPeriod(String p0, String p1) {
        return false;
    }

    public static java.util.Date getPeriodLastDate(Long p0, String p1, String p2) {
        return null;
    }

    public static String[] getLastPeriodIncludeYear(String p0, String p1, String p2, boolean p3) {
        return null;
    }

    public static java.util.Map<String, Object> getLastPeriodElseThrowException(String p0, String p1, boolean p2) {
        return null;
    }

    public static java.util.Map<String, Object> getLastYearElseThrowException(String p0, String p1) {
        return null;
    }

    public static java.util.Optional<String> getLastPeriod(String p0, String p1, Object p2, boolean p3) {
        return null;
    }

    public static java.util.Optional<String> getLastPeriod(String p0, String p1, boolean p2) {
        return null;
    }

    public static java.util.Optional<String> getLastPeriod(String p0, String p1, String p2, boolean p3) {
        return null;
    }

    public static java.util.Optional<String> getLastYear(String p0, String p1) {
        return null;
    }

    public static kd.fi.bcm.common.Pair<String, String> trans2SpecificPeriodForReport(String p0, String p1, String p2, String p3, String p4) {
        return null;
    }

    public static java.util.Date[] calcStartAndEndDate(long p0, String p1, String p2) {
        return null;
    }

    public static Object getAfterPeriod(String p0, String p1) {
        return null;
    }

    public static boolean isStandardMonthPeriod(String p0) {
        return false;
    }

    public static Object getYear(Long p0) {
        return null;
    }

    public static Object splitPeriod(String p0) {
        return null;
    }

    public static java.util.Optional<kd.fi.bcm.common.cache.IDNumberTreeNode> getNodeByNumber(String p0, String p1) {
        return null;
    }

    public static boolean hasSystemPrefix(String p0) {
        return false;
    }

    public static boolean isLeapYear(int p0) {
        return false;
    }

    public static kd.bos.dataentity.Tuple getPeriodByOffset(Long p0, kd.fi.bcm.common.enums.ScenarioMemberEnum p1, Long p2, Long p3, Integer p4, Integer p5) {
        return null;
    }

    public static kd.bos.dataentity.Tuple getPeriodByOffset(Long p0, Object p1, Long p2, Long p3, int p4, int p5) {
        return null;
    }

    public static kd.bos.dataentity.Tuple getPeriodByOffset(long p0, kd.fi.bcm.common.enums.ScenarioMemberEnum p1, long p2, long p3, int p4, int p5) {
        return null;
    }

    public static java.util.Optional<String> trans2SpecificFy(String p0, String p1, String p2) {
        return null;
    }

    public static java.util.Optional<String> trans2SpecificPeriod(String p0, String p1, String p2, boolean p3) {
        return null;
    }

    public static String getLastStandardMonth(String p0) {
        return null;
    }
}
