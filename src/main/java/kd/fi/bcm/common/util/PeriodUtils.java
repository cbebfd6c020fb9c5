package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Fiscal years ("FY2023") and periods of a model: months "M_M01".."M_M12" (and the adjustment
 * month "M_M13"), quarters "Q_Q1".."Q_Q4", half years "HF_HF1".."HF_HF2". A period's predecessor
 * is the period before it of the same kind, the last of the previous year for the first.
 */
public class PeriodUtils {

    /** The twelve months in order. */
    public static final List<String> STANDARD_MONTH_PERIOD = Collections.unmodifiableList(Arrays.asList(
        "M_M01", "M_M02", "M_M03", "M_M04", "M_M05", "M_M06", "M_M07", "M_M08", "M_M09", "M_M10", "M_M11", "M_M12"));

    /** Months outside the twelve (the adjustment month). */
    public static final List<String> SPECIAL_MONTH_PERIOD = Collections.unmodifiableList(Arrays.asList("M_M13"));

    private static final Pattern PERIOD = Pattern.compile("^([A-Z]+_[A-Z]+?)(\\d+)$");
    private static final String YEAR_PREFIX = "FY";

    private PeriodUtils() {
    }

    public static boolean isStandardMonthPeriod(String period) {
        return STANDARD_MONTH_PERIOD.contains(period);
    }

    /** The month before ("M_M01" has none: null). */
    public static String getLastStandardMonth(String period) {
        int i = STANDARD_MONTH_PERIOD.indexOf(period);
        return i > 0 ? STANDARD_MONTH_PERIOD.get(i - 1) : null;
    }

    /** Kind and rest of a period number: "M_M05" gives {"M", "M05"}. */
    public static String[] splitPeriod(String period) {
        int i = period.indexOf('_');
        return i < 0 ? new String[] {period, period} : new String[] {period.substring(0, i), period.substring(i + 1)};
    }

    /** Whether the number has the prefix of the preset periods ("M_", "Q_", "HF_"). */
    public static boolean hasSystemPrefix(String number) {
        return number != null && (number.startsWith("M_") || number.startsWith("Q_") || number.startsWith("HF_"));
    }

    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    private static int lastIndexOfKind(String prefix) {
        if (prefix.startsWith("M_")) {
            return 12;
        }
        if (prefix.startsWith("Q_")) {
            return 4;
        }
        return 2;
    }

    private static String format(String prefix, int index, String like) {
        String digits = String.valueOf(index);
        Matcher m = PERIOD.matcher(like);
        if (m.matches() && m.group(2).length() > digits.length()) {
            digits = String.format("%0" + m.group(2).length() + "d", index);
        }
        return prefix + digits;
    }

    /** Whether the period is the first of its kind in a year (first month, quarter or half year). */
    public static boolean isFirstPeriod(String period) {
        Matcher m = period == null ? null : PERIOD.matcher(period);
        return m != null && m.matches() && Integer.parseInt(m.group(2)) == 1;
    }

    public static boolean isFirstPeriod(String modelNumber, String period) {
        return isFirstPeriod(period);
    }

    private static int yearOf(String fy) {
        return Integer.parseInt(fy.substring(YEAR_PREFIX.length()));
    }

    /** The year before in the model ("FY2023" gives "FY2022" when the model has it). */
    public static Optional<String> getLastYear(String modelNumber, String fy) {
        if (fy == null || !fy.startsWith(YEAR_PREFIX)) {
            return Optional.empty();
        }
        String last = YEAR_PREFIX + (yearOf(fy) - 1);
        return MemberReader.findFyMemberByNum(modelNumber, last) == IDNumberTreeNode.NotFoundTreeNode ? Optional.empty()
            : Optional.of(last);
    }

    public static String getLastYearElseThrowException(String modelNumber, String fy) {
        return getLastYear(modelNumber, fy).orElseThrow(() -> new KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s 没有上一年。", "PeriodUtils_0", "fi-bcm-common"), fy)));
    }

    /** The period before within the year (empty for the first); the adjustment month comes after December. */
    public static Optional<String> getLastPeriod(String modelNumber, String period, boolean includeAdjust) {
        if (period == null) {
            return Optional.empty();
        }
        if (SPECIAL_MONTH_PERIOD.contains(period)) {
            return Optional.of(STANDARD_MONTH_PERIOD.get(STANDARD_MONTH_PERIOD.size() - 1));
        }
        Matcher m = PERIOD.matcher(period);
        if (!m.matches()) {
            return Optional.empty();
        }
        int index = Integer.parseInt(m.group(2));
        return index <= 1 ? Optional.empty() : Optional.of(format(m.group(1), index - 1, period));
    }

    public static Optional<String> getLastPeriod(String modelNumber, String fy, String period, boolean includeAdjust) {
        return getLastPeriod(modelNumber, period, includeAdjust);
    }

    public static Optional<String> getLastPeriod(String modelNumber, String fy, Object period, boolean includeAdjust) {
        return getLastPeriod(modelNumber, period == null ? null : period.toString(), includeAdjust);
    }

    public static String getLastPeriodElseThrowException(String modelNumber, String period, boolean includeAdjust) {
        return getLastPeriod(modelNumber, period, includeAdjust)
            .orElseThrow(() -> new KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s 没有上一期间。", "PeriodUtils_1", "fi-bcm-common"), period)));
    }

    /**
     * The periods of the same kind after the given one within the year, in order ("M_M10" gives
     * M_M11, M_M12); empty for the last period or a number that is no preset period.
     */
    public static List<String> getAfterPeriod(String modelNumber, String period) {
        List<String> result = new ArrayList<>();
        Matcher m = period == null ? null : PERIOD.matcher(period);
        if (m == null || !m.matches()) {
            return result;
        }
        for (int index = Integer.parseInt(m.group(2)) + 1; index <= lastIndexOfKind(m.group(1)); index++) {
            result.add(format(m.group(1), index, period));
        }
        return result;
    }

    /** {year, period} of the period before, going back into the previous year for the first period. */
    public static String[] getLastPeriodIncludeYear(String modelNumber, String fy, String period, boolean includeAdjust) {
        Optional<String> last = getLastPeriod(modelNumber, period, includeAdjust);
        if (last.isPresent()) {
            return new String[] {fy, last.get()};
        }
        Matcher m = PERIOD.matcher(period);
        String lastOfKind = m.matches() ? format(m.group(1), lastIndexOfKind(m.group(1)), period) : period;
        return new String[] {YEAR_PREFIX + (yearOf(fy) - 1), lastOfKind};
    }

    /** The year digits of a year member ("FY2023" gives "2023"). */
    public static String getYear(Long fyId) {
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter("id", "=", fyId).toArray());
        String number = fy == null ? null : fy.getString("number");
        return number != null && number.startsWith(YEAR_PREFIX) ? number.substring(YEAR_PREFIX.length()) : number;
    }

    public static Optional<IDNumberTreeNode> getNodeByNumber(String modelNumber, String period) {
        IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(modelNumber, period);
        return node == IDNumberTreeNode.NotFoundTreeNode ? Optional.empty() : Optional.of(node);
    }

    /** First and last month (1..12) a period covers. */
    private static int[] months(String period) {
        Matcher m = PERIOD.matcher(period);
        if (!m.matches()) {
            return new int[] {1, 12};
        }
        int index = Integer.parseInt(m.group(2));
        if (m.group(1).startsWith("M_")) {
            int month = Math.min(index, 12);
            return new int[] {month, month};
        }
        if (m.group(1).startsWith("Q_") && !m.group(1).contains("HF")) {
            return new int[] {index * 3 - 2, index * 3};
        }
        return new int[] {index * 6 - 5, index * 6};
    }

    /** First and last day of the period in the year. */
    public static Date[] calcStartAndEndDate(long modelId, String fy, String period) {
        int year = yearOf(fy);
        int[] ms = months(period);
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(year, ms[0] - 1, 1);
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(year, ms[1] - 1, 1);
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new Date[] {start.getTime(), end.getTime()};
    }

    public static Date getPeriodLastDate(Long modelId, String fy, String period) {
        return calcStartAndEndDate(modelId == null ? 0L : modelId, fy, period)[1];
    }

    /**
     * Year and period ids moved by the offsets (years, then periods of the same kind, crossing year
     * ends); 0 where the model has no such year or period.
     */
    public static Tuple<Long, Long> getPeriodByOffset(long modelId, Object scenario, long fyId, long periodId,
            int yearOffset, int periodOffset) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode fy = MemberReader.findFyMemberById(modelNumber, fyId);
        IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNumber, periodId);
        if (fy == IDNumberTreeNode.NotFoundTreeNode || period == IDNumberTreeNode.NotFoundTreeNode) {
            return new Tuple<>(0L, 0L);
        }
        int year = yearOf(fy.getNumber()) + yearOffset;
        String p = period.getNumber();
        Matcher m = PERIOD.matcher(p);
        if (periodOffset != 0 && m.matches()) {
            int per = lastIndexOfKind(m.group(1));
            int total = year * per + Integer.parseInt(m.group(2)) - 1 + periodOffset;
            year = Math.floorDiv(total, per);
            p = format(m.group(1), Math.floorMod(total, per) + 1, p);
        }
        IDNumberTreeNode newFy = MemberReader.findFyMemberByNum(modelNumber, YEAR_PREFIX + year);
        IDNumberTreeNode newPeriod = MemberReader.findPeriodMemberByNum(modelNumber, p);
        return new Tuple<>(newFy == IDNumberTreeNode.NotFoundTreeNode ? 0L : newFy.getId(),
            newPeriod == IDNumberTreeNode.NotFoundTreeNode ? 0L : newPeriod.getId());
    }

    /**
     * A year written relatively ("CurrentYear", "LastYear", "NextYear") made concrete for the current
     * year; a concrete year number comes back as it is.
     */
    public static Optional<String> trans2SpecificFy(String modelNumber, String currentFy, String fy) {
        if (fy == null) {
            return Optional.empty();
        }
        if (currentFy == null || !currentFy.startsWith(YEAR_PREFIX)) {
            return Optional.of(fy);
        }
        switch (fy) {
            case "CurrentYear":
                return Optional.of(currentFy);
            case "LastYear":
                return Optional.of(YEAR_PREFIX + (yearOf(currentFy) - 1));
            case "NextYear":
                return Optional.of(YEAR_PREFIX + (yearOf(currentFy) + 1));
            default:
                return Optional.of(fy);
        }
    }

    /**
     * A period written relatively ("CurrentPeriod", "LastPeriod", "NextPeriod") made concrete for the
     * current period; a concrete period number comes back as it is.
     */
    public static Optional<String> trans2SpecificPeriod(String modelNumber, String currentPeriod, String period,
            boolean includeAdjust) {
        if (period == null) {
            return Optional.empty();
        }
        switch (period) {
            case "CurrentPeriod":
                return Optional.ofNullable(currentPeriod);
            case "LastPeriod":
                return getLastPeriod(modelNumber, currentPeriod, includeAdjust);
            case "NextPeriod":
                List<String> after = getAfterPeriod(modelNumber, currentPeriod);
                return after.isEmpty() ? Optional.empty() : Optional.of(after.get(0));
            default:
                return Optional.of(period);
        }
    }

    /** Year and period of a relative period for a report (e.g. "LastPeriod" of the first month is December of last year). */
    public static Pair<String, String> trans2SpecificPeriodForReport(String modelNumber, String scenario,
            String currentPeriod, String currentFy, String period) {
        if ("LastPeriod".equals(period)) {
            String[] yp = getLastPeriodIncludeYear(modelNumber, currentFy, currentPeriod, false);
            return Pair.onePair(yp[0], yp[1]);
        }
        return Pair.onePair(currentFy, trans2SpecificPeriod(modelNumber, currentPeriod, period, false).orElse(null));
    }
}
