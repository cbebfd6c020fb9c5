/*
 * Groups a dimension's identity fields with two growable lists, one of AbstractDimMember and one
 * of AbstractDimProperty. Both lists start empty with capacity 10. The add methods append to
 * whichever list is current, and the getters hand back that same list, so callers can change it in
 * place.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AbstractDimension
{

    private long id;
    private String number;
    private String shortNumber;

    /**
     * Replaces the whole list rather than copying into it, and passing null makes later addMember
     * calls throw NullPointerException.
     */
    public void setMembers(List<AbstractDimMember> members)
    {
        this.members = members;
    }

    public void addMember(AbstractDimMember member)
    {
        members.add(member);
    }

    public List<AbstractDimMember> getMembers()
    {
        return members;
    }

    private List<AbstractDimMember> members = new ArrayList<>(10);
    /**
     * This dseq is an int, while AbstractDimMember keeps its dseq as a long.
     */
    private int dseq;
    private String name;
    private List<AbstractDimProperty> properties = new ArrayList<>(10);
    private Date modifyTime;
    private boolean isSysDimension;

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getShortNumber()
    {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber)
    {
        this.shortNumber = shortNumber;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getDseq()
    {
        return dseq;
    }

    public void setDseq(int dseq)
    {
        this.dseq = dseq;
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
     * The same replace-not-copy rule as setMembers applies here, so a null list makes
     * addProperties fail.
     */
    public void setProperties(List<AbstractDimProperty> properties)
    {
        this.properties = properties;
    }

    public void addProperties(AbstractDimProperty property)
    {
        properties.add(property);
    }

    public List<AbstractDimProperty> getProperties()
    {
        return properties;
    }

    public Date getModifyTime()
    {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime)
    {
        this.modifyTime = modifyTime;
    }

    /**
     * JavaBeans introspection reads this getter and setSysDimension as a property named
     * sysDimension, not isSysDimension.
     */
    public boolean isSysDimension()
    {
        return isSysDimension;
    }

    public void setSysDimension(boolean sysDimension)
    {
        isSysDimension = sysDimension;
    }
}
