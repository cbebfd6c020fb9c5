/*
 * Plain serializable holder for one row of the combined field list, built by
 * ExtendsModel.rebuildFieldEntry from either a DimFieldEntry or an ExtFieldEntry. fieldType, which
 * is ExtendsModel.FIELD_TYPE_DIM or FIELD_TYPE_EXT there, tells which of dimension and extField
 * was filled. number and name are taken from that object when the row is built and are not kept in
 * step with it afterwards.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.Dimension;

/**
 * One row of the field list of the extended data model editor: either a dimension field or an
 * extended field (fieldType), with its position and checks. Saving splits the rows into
 * dimension and extended field entries.
 */
public class FieldEntry implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the source dimension or field entry row; 0 when unset.
     */
    private long id;
    private String number;
    private String name;
    private int fieldType;
    /**
     * Boxed so that a row never given a position stays null, and ExtendsModel sorts such rows
     * first. The setter takes an int, so a position cannot be cleared once set.
     */
    private Integer seq;
    private boolean isNecessary;
    private boolean uniqueCheck;
    /**
     * rebuildFieldEntry fills only the member that matches fieldType; the other stays null.
     */
    private Dimension dimension;
    private ExtField extField;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean getIsNecessary() {
        return isNecessary;
    }

    public void setIsNecessary(boolean isNecessary) {
        this.isNecessary = isNecessary;
    }

    public boolean getUniqueCheck() {
        return uniqueCheck;
    }

    public void setUniqueCheck(boolean uniqueCheck) {
        this.uniqueCheck = uniqueCheck;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public ExtField getExtField() {
        return extField;
    }

    public void setExtField(ExtField extField) {
        this.extField = extField;
    }
}
