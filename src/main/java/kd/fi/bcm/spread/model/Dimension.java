/*
 * Describes a dimension of the spread model and keeps the members placed on it in the order they
 * were added. Equality, hash and text all go by the dimension number only, so name, unique code
 * and members play no part in them.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A dimension of the spread model with the members placed on it.
 */
public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    private String uqCode;
    /**
     * getMembers returns this same list, so a caller that adds to it changes the dimension.
     * addMember keeps duplicates.
     */
    private final List<IDimMember> members = new ArrayList<>();

    public Dimension() {
    }

    public Dimension(String name, String number, String uqCode) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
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
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getUqCode() {
        return uqCode;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember(IDimMember member) {
        members.add(member);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        // Two dimensions without a number are equal to each other, and both hash to 0.
        return Objects.equals(number, ((Dimension) o).number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public String toString() {
        // Returns null when no number is set.
        return number;
    }
}
