/*
 * Holds one node of a tree as plain serializable data: its own id, number and name, an upward link
 * through parentId, its level and longNumber, a dseq value and the id of the dimension it belongs
 * to. No setter checks anything, so callers must keep parentId, level and longNumber consistent
 * with each other.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/** A custom property value of a dimension (tree node), for the Excel add-in. */
public class AbstractDimProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * Id of the parent node. There is no constructor or initialiser, so it reads 0 until it is
     * set.
     */
    private long parentId;
    private int level;
    private String longNumber;
    private long dseq;
    /**
     * Id of the owning dimension. Like every long and int field here it defaults to 0, not null,
     * so an unset value looks the same as a real 0.
     */
    private long dimensionId;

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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
