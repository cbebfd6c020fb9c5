package kd.fi.bcm.business.sql.util;

import kd.fi.bcm.common.util.QFBuilder;

public class QCfilterUtils {

    public static QFBuilder getFyAndPeriodFilter(String arg0, String arg1, String arg2, String arg3) {
        // Filter on "fy" and "period" for the current, previous or next period (PeriodTypeEnum index) of the year and period.
        String[] yearAndPeriod = getNextPeriod(arg0, arg1, arg2, arg3);
        QFBuilder builder = new QFBuilder();
        builder.add("fy", "=", yearAndPeriod == null ? 0L : Long.parseLong(yearAndPeriod[0]));
        builder.add("period", "=", yearAndPeriod == null ? 0L : Long.parseLong(yearAndPeriod[1]));
        return builder;
    }

    public static String[] getNextPeriod(String arg0, String arg1, String arg2, String arg3) {
        // {yearId, periodId} of the period that the type (PeriodTypeEnum index: "0" this, "1" previous,
        // "2" next) points at from the given model, year and period; null when there is none.
        int offset = kd.fi.bcm.common.enums.PeriodTypeEnum.PRE.getIndex().equals(arg3) ? -1
                : kd.fi.bcm.common.enums.PeriodTypeEnum.NEXT.getIndex().equals(arg3) ? 1 : 0;
        kd.bos.dataentity.Tuple<Long, Long> target = kd.fi.bcm.common.util.PeriodUtils.getPeriodByOffset(Long.parseLong(arg0), null,
                Long.parseLong(arg1), Long.parseLong(arg2), 0, offset);
        if (target.item1 == null || target.item2 == null || target.item1 == 0L || target.item2 == 0L) {
            return null;
        }
        return new String[]{String.valueOf(target.item1), String.valueOf(target.item2)};
    }
}
