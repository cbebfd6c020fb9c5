package kd.fi.bcm.formplugin.excel.dto.adjust;

// AUTO-SKELETON
import java.io.Serializable;

public class AdjustBussinessTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private String describe;
    private String procNumber;
    private String type;

    public void setDescribe(String p0) {
        this.describe = p0;
    }

    public void setProcNumber(String p0) {
        this.procNumber = p0;
    }

    public void setType(String p0) {
        this.type = p0;
    }
}
