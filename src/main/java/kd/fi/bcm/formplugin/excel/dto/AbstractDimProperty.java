package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class AbstractDimProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String name;
    private long parentId;
    private int level;
    private String longNumber;
    private long dseq;
    private long dimensionId;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setNumber(String p0) {
        this.number = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setParentId(long p0) {
        this.parentId = p0;
    }

    public void setLevel(int p0) {
        this.level = p0;
    }

    public void setLongNumber(String p0) {
        this.longNumber = p0;
    }

    public void setDseq(long p0) {
        this.dseq = p0;
    }

    public void setDimensionId(long p0) {
        this.dimensionId = p0;
    }
}
