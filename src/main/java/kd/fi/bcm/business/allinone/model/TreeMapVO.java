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

    public TreeMapVO(String number, String name, String longnumber, long id, long memberId, long parentId) {
        this.number = number;
        this.name = name;
        this.longNumber = longnumber;
        this.id = id;
        this.memberId = memberId;
        this.parentId = parentId;
    }

    public Object getNumber() {
        return number;
    }

    public void setSourceOrgField(String number, String longnumber, long sourceId) {
        this.sourceNumber = number;
        this.sourceLongNumber = longnumber;
        this.sourceId = sourceId;
    }
}
