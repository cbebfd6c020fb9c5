/*
 * Describes one dimension member placed on the spread. Two members are equal when their member
 * number, their dimension's number and their parent_son number all match. The hash leaves out the
 * parent_son number, so equal members still hash alike. A temporary number can replace the shown
 * number while the number the member was made with is kept in temp_number and read back through
 * getOriNumber.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member of a dimension on the spread: id, number, name, short name and its dimension.
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private String simpleName;
    private IDimension dimension;
    private String par_SonNum;
    private boolean temp;
    /**
     * Written by both setOriNumber and setTemp_number. While it is null, getOriNumber falls back
     * to number.
     */
    private String temp_number;

    public DimMember() {
    }

    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The primitive overload is boxed into the same Long field, so 5L and Long.valueOf(5) store
     * the same id.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Parses the object's text, so the String "42" and the Integer 42 both give 42L. Text that is
     * not a whole number throws NumberFormatException.
     */
    public void setId(Object id) {
        this.id = id == null ? null : Long.valueOf(id.toString());
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    /** The number the member was made with, before a temporary number replaced it. */
    public String getOriNumber() {
        // Example: a member made with "A01" and later shown as "T1" has temp_number "A01" and
        // number "T1", so this returns "A01".
        return temp_number != null ? temp_number : number;
    }

    /** Keeps the number the member was made with while a temporary number is shown. */
    public void setOriNumber(String oriNumber) {
        this.temp_number = oriNumber;
    }

    public String getTemp_number() {
        return temp_number;
    }

    public void setTemp_number(String tempNumber) {
        this.temp_number = tempNumber;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String getPar_SonNum() {
        return par_SonNum;
    }

    @Override
    public void setPar_SonNum(String parSonNum) {
        this.par_SonNum = parSonNum;
    }

    @Override
    public boolean isTemp() {
        return temp;
    }

    @Override
    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimMember)) {
            return false;
        }
        DimMember other = (DimMember) o;
        // Dimensions are compared by number only, so two separate Dimension objects both numbered
        // "ORG" match. A missing dimension counts the same as one without a number.
        String dim = dimension == null ? null : dimension.getNumber();
        String otherDim = other.dimension == null ? null : other.dimension.getNumber();
        return Objects.equals(number, other.number) && Objects.equals(dim, otherDim)
                && Objects.equals(par_SonNum, other.par_SonNum);
    }

    @Override
    public int hashCode() {
        // Because par_SonNum is left out, equal members always get equal hashes. Share members
        // that differ only by parent fall into the same bucket and are then told apart by equals.
        return Objects.hash(number, dimension == null ? null : dimension.getNumber());
    }

    @Override
    public String toString() {
        // Example: dimension "ORG" with number "A01" gives "ORG:A01", and with no dimension the
        // result is just "A01".
        return (dimension == null ? "" : dimension.getNumber() + ":") + number;
    }
}
