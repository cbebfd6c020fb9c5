/*
 * Stores neither id; a chain with it keeps its ids unchanged.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

public class YearPeriodFilter {

    public YearPeriodFilter(long yearId, long periodId) {
    }
}
