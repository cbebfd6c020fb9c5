/*
 * Separates normal reports "0" from consolidation-offset reports "1". getFilter builds the
 * reporttype QFilter for the normal kind.
 */
package kd.fi.bcm.common.enums.report;

public enum ReportType {
    NORMAL("0", "普通报表"),
    CSTE("1", "合并抵销报表");

    public final String index;
    public final String name;

    ReportType(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** Records of ordinary reports (an empty type counts as ordinary). */
    public static kd.bos.orm.query.QFilter getFilter() {
        // The two clauses are joined with or, so only rows with "0" or an empty value pass; CSTE
        // rows with "1" drop out.
        return new kd.bos.orm.query.QFilter("reporttype", "=", NORMAL.index).or(new kd.bos.orm.query.QFilter("reporttype", "=", ""));
    }
}
