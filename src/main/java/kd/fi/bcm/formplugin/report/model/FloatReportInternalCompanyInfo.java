/*
 * Immutable holder for one float-report internal-company position: row, column, offset, direct,
 * dynamic range and member number. All six are fixed by the constructor and only read back through
 * getters.
 */
package kd.fi.bcm.formplugin.report.model;

public class FloatReportInternalCompanyInfo {

    private Integer row;
    private Integer col;

    private Integer offset;

    private Integer direct;

    private String dynamicRange;

    private String memberNumber;

    public Integer getRow() {
        return row;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getDirect() {
        return direct;
    }

    public String getDynamicRange() {
        return dynamicRange;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    /**
     * No argument is checked, so any value may be null, and callers that unbox the Integer getters
     * must allow for that.
     */
    public FloatReportInternalCompanyInfo(Integer row, Integer col, Integer offset, Integer direct, String dynamicRange, String memberNumber){
        this.row = row;
        this.col = col;
        this.offset = offset;
        this.direct = direct;
        this.dynamicRange = dynamicRange;
        this.memberNumber = memberNumber;
    }
}
