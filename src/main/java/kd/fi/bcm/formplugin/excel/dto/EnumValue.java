package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class EnumValue implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private long dimensionId;
    private long enumItemId;
    private int dataType;
    private String name;
    private String value;
    private int dseq;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setDimensionId(long p0) {
        this.dimensionId = p0;
    }

    public void setEnumItemId(long p0) {
        this.enumItemId = p0;
    }

    public void setDataType(int p0) {
        this.dataType = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setValue(String p0) {
        this.value = p0;
    }

    public void setDseq(int p0) {
        this.dseq = p0;
    }
}
