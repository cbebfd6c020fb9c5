package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A group of dimensions of a spread (page, view point, filter, rows or columns of an area), each
 * with the members chosen for it.
 */
public abstract class Domain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>();
    private transient List<IDimMember> cachedMembers;

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public Iterator<IDimension> getDimIterator() {
        return dimensions.iterator();
    }

    /** Adds the dimension; one with the same number is replaced. */
    public void addDimension(IDimension dimension) {
        for (int i = 0; i < dimensions.size(); i++) {
            if (sameNumber(dimensions.get(i), dimension)) {
                dimensions.set(i, dimension);
                resetCachedMemberList();
                return;
            }
        }
        dimensions.add(dimension);
        resetCachedMemberList();
    }

    /** The domain's dimension with the same number as the one given, or null. */
    public IDimension getDimension(IDimension dimension) {
        return dimension == null ? null : getDimension(dimension.getNumber());
    }

    public IDimension getDimension(String number) {
        for (IDimension d : dimensions) {
            if (number != null && number.equals(d.getNumber())) {
                return d;
            }
        }
        return null;
    }

    public boolean containsDimension(IDimension dimension) {
        return getDimension(dimension) != null;
    }

    public boolean containsDimension(String number) {
        return getDimension(number) != null;
    }

    /** The members of all dimensions, in dimension order. */
    public List<IDimMember> getAllMembers() {
        if (cachedMembers == null) {
            List<IDimMember> members = new ArrayList<>();
            for (IDimension d : dimensions) {
                members.addAll(d.getMembers());
            }
            cachedMembers = members;
        }
        return cachedMembers;
    }

    /** Forgets the member list built by {@link #getAllMembers()} (after members were changed). */
    public void resetCachedMemberList() {
        cachedMembers = null;
    }

    private static boolean sameNumber(IDimension a, IDimension b) {
        return a != null && b != null && a.getNumber() != null && a.getNumber().equals(b.getNumber());
    }
}
