/*
 * Lists the default dimension numbers for each template area, "page" or "rank", keyed by app
 * number and work-paper flag. getDefaultDimAreaEnumByArea first looks for an exact match on all
 * three keys. It then retries with the app fixed to "cm", so the rpt rows serve only the rpt app
 * and any other app gets the cm set.
 */
package kd.fi.bcm.common.enums.template;

public enum DefaultDimAreaEnum {
    PAGE("page", "cm", false, new String[]{"Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"}),
    ROWCOL("rank", "cm", false, new String[]{"Account", "ChangeType", "InternalCompany", "MyCompany", "DataSort", "MultiGAAP"}),
    /**
     * The work-paper rows move Process and AuditTrail out of the page and into the row and column
     * area.
     */
    PAGE_WP("page", "cm", true, new String[]{"Entity", "Scenario", "Year", "Period", "Currency"}),
    ROWCOL_WP("rank", "cm", true, new String[]{"Account", "Process", "AuditTrail", "ChangeType", "InternalCompany", "MyCompany", "DataSort", "MultiGAAP"}),
    /**
     * The rpt rows omit Process, AuditTrail, MyCompany and MultiGAAP and exist only for
     * non-work-paper templates.
     */
    RPT_PAGE("page", "rpt", false, new String[]{"Entity", "Scenario", "Year", "Period", "Currency"}),
    RPT_ROWCOL("rank", "rpt", false, new String[]{"Account", "ChangeType", "InternalCompany", "DataSort"});

    public final String area;
    public final String appnum;
    public final boolean workPaper;
    public final String[] numbers;

    DefaultDimAreaEnum(String area, String appnum, boolean workPaper, String[] numbers) {
        this.area = area;
        this.appnum = appnum;
        this.workPaper = workPaper;
        this.numbers = numbers;
    }

    public String getArea() {
        return area;
    }

    public String getAppnum() {
        return appnum;
    }

    public boolean isWorkPaper() {
        return workPaper;
    }

    public String[] getNumbers() {
        return numbers;
    }

    /** The default dimensions of a template area for the app; an app without its own uses the consolidation ones. */
    public static DefaultDimAreaEnum getDefaultDimAreaEnumByArea(String area, String appnum, boolean isWorkPaper) {
        for (DefaultDimAreaEnum e : values()) {
            if (e.area.equals(area) && e.appnum.equals(appnum) && e.workPaper == isWorkPaper) {
                return e;
            }
        }
        for (DefaultDimAreaEnum e : values()) {
            // This is the fallback: area "page", app "rpt" and work paper true have no exact row,
            // so PAGE_WP is returned here.
            if (e.area.equals(area) && "cm".equals(e.appnum) && e.workPaper == isWorkPaper) {
                return e;
            }
        }
        // Only an area other than "page" or "rank", including null, reaches here, because cm has a
        // row for both areas under both work-paper flags.
        return null;
    }
}
