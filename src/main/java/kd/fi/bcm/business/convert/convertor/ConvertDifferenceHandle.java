package kd.fi.bcm.business.convert.convertor;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ConvertDifferenceHandle {

    public static Set<Long> getEffectiveYears(long year, String yearscope, List<Long> allYearIds) {
        // The years an effective-range row covers: its year only (year scope "this year", the default), or all
        // the model's years allYearIds (year scope "all years", as CheckUtil reads it too).
        Set<Long> years = new java.util.LinkedHashSet<>(8);
        if (kd.fi.bcm.common.enums.YearScopeEnum.ALLYEAR.value.equals(yearscope) && allYearIds != null) {
            years.addAll(allYearIds);
        } else {
            years.add(year);
        }
        return years;
    }

    public static boolean isApply(long fyId, long periodId, DynamicObjectCollection effective, List<Long> yearIdsList) {
        // Whether year fyId / period periodId falls in the effective ranges effective: an "apply" row (applytype "1")
        // covers it and no "except" row does. A row without year or period covers every year or period; no rows at all
        // (no range set) cover every year and period.
        if (effective == null) {
            return false;
        }
        if (effective.isEmpty()) {
            return true;
        }
        boolean applies = false;
        boolean excepted = false;
        for (kd.bos.dataentity.entity.DynamicObject row : effective) {
            long year = idOf(row.get("effectiveyear"));
            long period = idOf(row.get("effectiveperiod"));
            boolean yearMatch = year == 0L || getEffectiveYears(year, row.getString("yearscope"), yearIdsList).contains(fyId);
            boolean periodMatch = period == 0L || period == periodId;
            if (yearMatch && periodMatch) {
                if ("1".equals(row.getString("applytype"))) {
                    applies = true;
                } else {
                    excepted = true;
                }
            }
        }
        return applies && !excepted;
    }

    private static long idOf(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            value = ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (value == null || String.valueOf(value).isEmpty()) {
            return 0L;
        }
        return Long.parseLong(String.valueOf(value));
    }
}
