/*
 * A serializable holder for one member of a check range: its id, number, name, scope, limit type,
 * bound type, custom property and dimension, each set and read through plain accessors that store
 * and return values with no checks or conversion.
 */
package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;

public class ChkMember implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private int scope;
    private long id;
    private String number;
    private String limittype;
    private CustomProperty customProperty;
    private String membboundtype;
    private Dimension dimension;

    /**
     * The no-argument constructor leaves id and scope at 0 and every reference field null until
     * the setters run, so readers of a fresh instance must allow for nulls.
     */
    public ChkMember() {
    }

    public CustomProperty getCustomProperty() {
        return customProperty;
    }

    public long getId() {
        return id;
    }

    public String getLimittype() {
        return limittype;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getScope() {
        return scope;
    }

    public void setCustomProperty(CustomProperty customProperty) {
        this.customProperty = customProperty;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLimittype(String limittype) {
        this.limittype = limittype;
    }

    public void setMembboundtype(String membboundtype) {
        this.membboundtype = membboundtype;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
