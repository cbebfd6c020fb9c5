// Stand-in for the host platform: a number column of a report list.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;

    public DecimalReportColumn() {
        setFieldType("decimal");
    }
}
