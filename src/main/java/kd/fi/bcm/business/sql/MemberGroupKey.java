package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A combination of members, used as a map key (equal when the members are equal in order). */
public class MemberGroupKey implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> members;

    private MemberGroupKey(List<Object> members) {
        this.members = members;
    }

    public static MemberGroupKey create(List<Object> members) {
        return new MemberGroupKey(new ArrayList<>(members));
    }

    /** The members of the row at the given column positions. */
    public static MemberGroupKey create(int[] colIndexes, Row row) {
        List<Object> members = new ArrayList<>(colIndexes.length);
        for (int i : colIndexes) {
            members.add(i < 0 ? null : row.getValue(i));
        }
        return new MemberGroupKey(members);
    }

    public Object getValue(int index) {
        return members.get(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemberGroupKey && Objects.equals(members, ((MemberGroupKey) o).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
