/*
 * Forms the common base of a dimension member: id, number, a scope value and its dimension, all
 * read through getters. Subclasses choose either the empty constructor or the full one.
 */
package kd.fi.bcm.business.scheme.model;

import kd.fi.bcm.business.scheme.Dimension;

public abstract class AbstractDimensionMember {
    private long id;
    private String number;
    private int scope;
    private String applyType;
    private Dimension dimension;

    /**
     * Leaves id and scope 0 and number and dimension null.
     */
    protected AbstractDimensionMember() {
    }

    protected AbstractDimensionMember(long id, String number, int scope, Dimension dimension) {
        this.id = id;
        this.number = number;
        this.scope = scope;
        this.dimension = dimension;
    }

    public String getApplyType() {
        return applyType;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }
}
