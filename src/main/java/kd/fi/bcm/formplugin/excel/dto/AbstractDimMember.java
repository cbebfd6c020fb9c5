/*
 * Holds the attributes of one dimension member as plain mutable fields with getters and setters
 * and no logic of its own. The class is abstract but declares no abstract methods, so it cannot be
 * created directly, and DimMember is the concrete subclass shown. AbstractDimension keeps its
 * members as a list of this type. Nothing links one field to another, so callers keep values such
 * as id and longNumber consistent themselves.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public abstract class AbstractDimMember
{

    /**
     * The primitive long and int fields read 0, and isLeaf reads false, until they are set, so a
     * zero id looks the same as one that was never assigned.
     */
    private long id;
    private String number;
    private String name;
    private Date modifyTime;

    private long parentId;
    private boolean isLeaf;
    private int level;
    private long propertyId;
    private long schemeId;
    private String longNumber;
    private long dseq;
    private long dimensionId;
    private String currencyNumber;
    private long copyFrom;
    private int storageType;
    private String dataType;
    private long enumItemId;
    /**
     * Unlike the numeric fields above, scope is a boxed Integer, so it stays null until set and
     * any caller that unboxes it into an int must handle that case.
     */
    private Integer scope;
    private String atSourceFrom;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the stored Date object itself, and setModifyTime keeps the caller's object, so later
     * changes to that Date change this member's value too.
     */
    public Date getModifyTime()
    {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime)
    {
        this.modifyTime = modifyTime;
    }

    public long getParentId()
    {
        return parentId;
    }

    public void setParentId(long parentId)
    {
        this.parentId = parentId;
    }

    /**
     * This getter is named getIsLeaf rather than isLeaf, so JavaBeans introspection reports the
     * property as isLeaf, which matches setIsLeaf.
     */
    public boolean getIsLeaf()
    {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf)
    {
        this.isLeaf = isLeaf;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public long getPropertyId()
    {
        return propertyId;
    }

    public void setPropertyId(long propertyId)
    {
        this.propertyId = propertyId;
    }

    public long getSchemeId()
    {
        return schemeId;
    }

    public void setSchemeId(long schemeId)
    {
        this.schemeId = schemeId;
    }

    public String getLongNumber()
    {
        return longNumber;
    }

    public void setLongNumber(String longNumber)
    {
        this.longNumber = longNumber;
    }

    public long getDseq()
    {
        return dseq;
    }

    public void setDseq(long dseq)
    {
        this.dseq = dseq;
    }

    public long getDimensionId()
    {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId)
    {
        this.dimensionId = dimensionId;
    }

    public String getCurrencyNumber()
    {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber)
    {
        this.currencyNumber = currencyNumber;
    }

    public long getCopyFrom()
    {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom)
    {
        this.copyFrom = copyFrom;
    }

    public int getStorageType()
    {
        return storageType;
    }

    public void setStorageType(int storageType)
    {
        this.storageType = storageType;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public long getEnumItemId()
    {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId)
    {
        this.enumItemId = enumItemId;
    }

    public Integer getScope() { return scope; }

    public void setScope(Integer scope) { this.scope = scope; }

    public String getAtSourceFrom() { return atSourceFrom; }

    public void setAtSourceFrom(String atSourceFrom) {this.atSourceFrom=atSourceFrom; }
}
