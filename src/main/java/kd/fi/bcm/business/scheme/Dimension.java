/*
 * Wraps one bcm_dimension row as an immutable, serializable value. The constructor copies the
 * row's fields once, and equality and hash code rest on the id alone, so Dimension objects for the
 * same row are interchangeable as map keys, as the scheme classes use them.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension of a model, read from its bcm_dimension row.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final String shortnum;
    private final String fieldmapped;
    private final String membermodel;
    private final boolean issys;
    private final int seq;
    /**
     * Transient, so after deserialization getDynamicObject returns null while the copied fields
     * survive.
     */
    private final transient DynamicObject dynamicObject;

    /** @param dim a bcm_dimension row with id, number, name, shortnumber, fieldmapped, membermodel, issysdimension, dseq */
    public Dimension(DynamicObject dim) {
        this.dynamicObject = dim;
        this.id = dim.getLong("id");
        this.number = dim.getString("number");
        this.name = dim.getString("name");
        this.shortnum = dim.getString("shortnumber");
        // a system dimension keeps no mapped field: its field in data rows is its sign
        kd.fi.bcm.common.enums.dimension.SysDimensionEnum system = kd.fi.bcm.common.enums.dimension.SysDimensionEnum.getEnumByNumber(number);
        String field = dim.getString("fieldmapped");
        // Example: a row with an empty fieldmapped whose number SysDimensionEnum recognises gets
        // that enum's sign; a custom dimension with an empty field keeps the empty or null value
        // as read.
        this.fieldmapped = (field == null || field.isEmpty()) && system != null ? system.getSign() : field;
        this.membermodel = dim.getString("membermodel");
        this.issys = dim.getBoolean("issysdimension");
        this.seq = dim.getInt("dseq");
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getShortnum() {
        return shortnum;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    public String getMembermodel() {
        return membermodel;
    }

    /** The member entity of the dimension. */
    public String getEntity() {
        // Returns the same value as getMembermodel; the scheme classes query member rows by this
        // entity name.
        return membermodel;
    }

    public boolean isIssys() {
        return issys;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so rows read at different times with changed names or numbers
        // still count as the same dimension.
        return o instanceof Dimension && java.util.Objects.equals(id, ((Dimension) o).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return number;
    }
}
