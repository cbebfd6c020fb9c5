/*
 * A plain serializable bean of three strings (type, describe and procNumber). All three are null
 * until set and are never checked or linked to each other.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.io.Serializable;

/** An adjustment business type: its type, description and process number. */
public class AdjustBussinessTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String describe;
    private String procNumber;
    private String type;

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getProcNumber() {
        return procNumber;
    }

    public void setProcNumber(String procNumber) {
        this.procNumber = procNumber;
    }

    /**
     * A String here, unlike the int type codes in other DTOs of this package.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
