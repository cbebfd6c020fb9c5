package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class ExtendMember implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String longNumber;
    private String name;
    private int level;
    private boolean isLeaf;
    private long parentId;
    private long dimensionId;
    private int storageType;
    private int dataType;
    private long enumItemId;
    private int grouptype;
    private int dseq;
    private java.util.Date modifyTime;
    private boolean isparticipmerge;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setNumber(String p0) {
        this.number = p0;
    }

    public void setLongNumber(String p0) {
        this.longNumber = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setLevel(int p0) {
        this.level = p0;
    }

    public void setIsLeaf(boolean p0) {
        this.isLeaf = p0;
    }

    public void setParentId(long p0) {
        this.parentId = p0;
    }

    public void setDimensionId(long p0) {
        this.dimensionId = p0;
    }

    public void setStorageType(int p0) {
        this.storageType = p0;
    }

    public void setDataType(int p0) {
        this.dataType = p0;
    }

    public void setEnumItemId(long p0) {
        this.enumItemId = p0;
    }

    public void setGrouptype(int p0) {
        this.grouptype = p0;
    }

    public void setDseq(int p0) {
        this.dseq = p0;
    }

    public void setModifyTime(java.util.Date p0) {
        this.modifyTime = p0;
    }

    public void setIsparticipmerge(boolean p0) {
        this.isparticipmerge = p0;
    }
}
