package kd.fi.bcm.business.sql.util;

import kd.fi.bcm.common.util.QFBuilder;

public class QCfilterUtils {

    public static QFBuilder getFyAndPeriodFilter(String modelid, String yearId, String periodId, String type) {
        // Filter on "fy" and "period" for the current, previous or next period (PeriodTypeEnum index) of the year and period.
        String[] yearAndPeriod = getNextPeriod(modelid, yearId, periodId, type);
        QFBuilder builder = new QFBuilder();
        builder.add("fy", "=", yearAndPeriod == null ? 0L : Long.parseLong(yearAndPeriod[0]));
        builder.add("period", "=", yearAndPeriod == null ? 0L : Long.parseLong(yearAndPeriod[1]));
        return builder;
    }

    public static String[] getNextPeriod(String modelId, String yearId, String periodId, String index) {
        // {yearId, periodId} of the period that the type (PeriodTypeEnum index: "0" this, "1" previous,
        // "2" next) points at from the given model, year and period; null when there is none.
        int offset = kd.fi.bcm.common.enums.PeriodTypeEnum.PRE.getIndex().equals(index) ? -1
                : kd.fi.bcm.common.enums.PeriodTypeEnum.NEXT.getIndex().equals(index) ? 1 : 0;
        kd.bos.dataentity.Tuple<Long, Long> target = kd.fi.bcm.common.util.PeriodUtils.getPeriodByOffset(Long.parseLong(modelId), null,
                Long.parseLong(yearId), Long.parseLong(periodId), 0, offset);
        if (target.item1 == null || target.item2 == null || target.item1 == 0L || target.item2 == 0L) {
            return null;
        }
        return new String[]{String.valueOf(target.item1), String.valueOf(target.item2)};
    }
}
