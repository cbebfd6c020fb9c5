package kd.fi.bcm.business.allinone.model;

/**
 * A node of an org tree (number, name, long number, id, member id, parent id), optionally paired with the
 * source org that carries the same number.
 */
public class TreeMapVO {
    private Object number;
    private String name;
    private String longNumber;
    private long id;
    private long memberId;
    private long parentId;
    private String sourceNumber;
    private String sourceLongNumber;
    private long sourceId;

    public TreeMapVO(String arg0, String arg1, String arg2, long arg3, long arg4, long arg5) {
        this.number = arg0;
        this.name = arg1;
        this.longNumber = arg2;
        this.id = arg3;
        this.memberId = arg4;
        this.parentId = arg5;
    }

    public Object getNumber() {
        return number;
    }

    public void setSourceOrgField(String arg0, String arg1, long arg2) {
        this.sourceNumber = arg0;
        this.sourceLongNumber = arg1;
        this.sourceId = arg2;
    }
}
