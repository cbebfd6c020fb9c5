/*
 * Carries one value of a dimension enumeration item. It refers to the dimension by dimensionId and
 * to the item by enumItemId, and holds the value text, its name, a dataType code and dseq. All
 * numeric fields are primitives with no checks, so an id that was never set reads 0.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/** A value of a dimension enumeration item. */
public class EnumValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long dimensionId;
    private long enumItemId;
    /**
     * A bare int code. This class defines no allowed values for it.
     */
    private int dataType;
    private String name;
    private String value;
    /**
     * An int here, while AbstractDimProperty stores its dseq as a long.
     */
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
