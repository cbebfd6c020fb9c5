/*
 * Defines the preset columns of working papers. Each column has a key, header text, process, audit
 * trail and currency codes, two display flags, and the comma-separated paper types it belongs to.
 * Columns are found by key or by header text, and getList picks the columns of one paper type by
 * splitting papers. The paper type codes line up with WorkPaperEnum's numbers.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The preset columns of working papers. */
public enum WorkPaperTypeEnum {
    RPT("rpt", "个别报表", "IRpt", "ATNone", "EC", false, false, "1,2"),
    ADJ("adj", "调整", "ADJ", "ATNone", "EC", false, true, "2"),
    RPTADJ("rptadj", "调整后报表", "RAdj", "ATNone", "EC", false, false, "2"),
    ELIM("elim", "抵销", "EJE", "ATNone", "EC", true, true, "1,2"),
    CSTE("cste", "合并数", "CSTE", "ATNone", "EC", true, false, "1,2");

    public final String number;
    public final String headerName;
    public final String processNum;
    public final String auditTrailNum;
    public final String currencyNum;
    public final boolean displayChild;
    public final boolean loanShow;
    /**
     * Holds comma-separated paper type codes with no spaces, because getList compares the split
     * parts exactly; no constant lists "3".
     */
    public final String papers;

    WorkPaperTypeEnum(String number, String headerName, String processNum, String auditTrailNum, String currencyNum, boolean displayChild, boolean loanShow, String papers) {
        this.number = number;
        this.headerName = headerName;
        this.processNum = processNum;
        this.auditTrailNum = auditTrailNum;
        this.currencyNum = currencyNum;
        this.displayChild = displayChild;
        this.loanShow = loanShow;
        this.papers = papers;
    }

    public String getNumber() {
        return number;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getProcessNum() {
        return processNum;
    }

    public String getAuditTrailNum() {
        return auditTrailNum;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public boolean isDisplayChild() {
        return displayChild;
    }

    public boolean isLoanShow() {
        return loanShow;
    }

    public String getPapers() {
        return papers;
    }

    /** The constant whose headerName is the given one; null when none is. */
    public static WorkPaperTypeEnum getEnumByName(String headerName) {
        for (WorkPaperTypeEnum e : values()) {
            // Matches case-sensitively and exactly; a null headerName matches nothing, so the
            // method returns null.
            if (e.headerName.equals(headerName)) {
                return e;
            }
        }
        return null;
    }

    /** The constant whose number is the given one; null when none is. */
    public static WorkPaperTypeEnum getEnumByNumber(String number) {
        for (WorkPaperTypeEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** The columns of the working paper type ("1" simple, "2" complete). */
    public static List<WorkPaperTypeEnum> getList(String paperType) {
        List<WorkPaperTypeEnum> list = new ArrayList<>();
        for (WorkPaperTypeEnum e : values()) {
            // Split parts are matched whole, so "1" does not match "12". Traced: getList("1")
            // gives RPT, ELIM and CSTE; getList("2") gives all five; "3" or null gives an empty
            // list. Declaration order is kept.
            if (Arrays.asList(e.papers.split(",")).contains(paperType)) {
                list.add(e);
            }
        }
        return list;
    }

    public static boolean isDisplayChild(WorkPaperTypeEnum type) {
        // A null type gives false instead of throwing; only ELIM and CSTE give true.
        return type != null && type.displayChild;
    }
}
