package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/** A report cell for the Excel add-in: its address, its member combination and its value. */
public class ReportCellModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberCross;
    private String address;
    private Object value;

    public String getMemberCross() {
        return memberCross;
    }

    public void setMemberCross(String memberCross) {
        this.memberCross = memberCross;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
