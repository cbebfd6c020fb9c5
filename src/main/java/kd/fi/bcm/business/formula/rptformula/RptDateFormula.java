package kd.fi.bcm.business.formula.rptformula;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Dates of report periods, for rptdate formulas. */
public class RptDateFormula {

    /**
     * The day to print for a period: the period's own end day (expday) when it lies within the
     * month, else the month's last day.
     *
     * @param year the calendar year
     * @param month the zero-based month (0 = January)
     * @param expday the period's end day; 0 or less means the month's end
     */
    public static int getPeriodLastDay(int year, int month, int expday) {
        int last = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        return expday > 0 && expday <= last ? expday : last;
    }
}
