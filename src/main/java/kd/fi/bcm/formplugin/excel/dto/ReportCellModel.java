package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class ReportCellModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private String memberCross;
    private String address;
    private Object value;

    public void setMemberCross(String p0) {
        this.memberCross = p0;
    }

    public void setAddress(String p0) {
        this.address = p0;
    }

    public void setValue(Object p0) {
        this.value = p0;
    }
}
