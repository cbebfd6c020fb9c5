package kd.fi.bcm.business.convert.convertor;

import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ConvertDifferenceHandle {

    public static Set<Long> getEffectiveYears(long arg0, String arg1, List<Long> arg2) {
        // The years an effective-range row covers: its year only (year scope "this year", the default), or all
        // the model's years arg2 (year scope "all years", as CheckUtil reads it too).
        Set<Long> years = new java.util.LinkedHashSet<>(8);
        if (kd.fi.bcm.common.enums.YearScopeEnum.ALLYEAR.value.equals(arg1) && arg2 != null) {
            years.addAll(arg2);
        } else {
            years.add(arg0);
        }
        return years;
    }

    public static boolean isApply(long arg0, long arg1, DynamicObjectCollection arg2, List<Long> arg3) {
        // Whether year arg0 / period arg1 falls in the effective ranges arg2: an "apply" row (applytype "1")
        // covers it and no "except" row does. A row without year or period covers every year or period.
        if (arg2 == null) {
            return false;
        }
        boolean applies = false;
        boolean excepted = false;
        for (kd.bos.dataentity.entity.DynamicObject row : arg2) {
            long year = idOf(row.get("effectiveyear"));
            long period = idOf(row.get("effectiveperiod"));
            boolean yearMatch = year == 0L || getEffectiveYears(year, row.getString("yearscope"), arg3).contains(arg0);
            boolean periodMatch = period == 0L || period == arg1;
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
