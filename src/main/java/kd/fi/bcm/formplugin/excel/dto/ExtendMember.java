/*
 * Carries one member of an extended dimension between the server and the spreadsheet client. It
 * holds the member's identity (id, number, longNumber, name), its tree position (level, isLeaf,
 * parentId), its owning dimension, int codes for storage, data and group types, an enumItemId,
 * dseq, the last change time and the isparticipmerge flag. It is a serializable bean with no
 * logic, and no setter checks that the tree fields agree with each other.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.Date;

/** A member of an extended dimension, as the Excel add-in receives it. */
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
    /**
     * storageType, dataType and grouptype are bare int codes. This class defines no allowed values
     * and reports 0 for any that was never set.
     */
    private int storageType;
    private int dataType;
    /**
     * Like every long field here, it reads 0 when it is never set.
     */
    private long enumItemId;
    private int grouptype;
    private int dseq;
    /**
     * The Date reference is stored and returned as is, not copied.
     */
    private Date modifyTime;
    private boolean isparticipmerge;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Named getIsLeaf rather than isIsLeaf, so JavaBeans introspection reports a property called
     * isLeaf. By contrast, isIsparticipmerge below yields a property called isparticipmerge.
     */
    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getGrouptype() {
        return grouptype;
    }

    public void setGrouptype(int grouptype) {
        this.grouptype = grouptype;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public boolean isIsparticipmerge() {
        return isparticipmerge;
    }

    public void setIsparticipmerge(boolean isparticipmerge) {
        this.isparticipmerge = isparticipmerge;
    }
}
