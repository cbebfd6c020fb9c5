/*
 * One member picked in a multi-select member picker: its id, pid (a property value's id, else 0),
 * number, name, scope code and consolidation scheme. Name, number, scope and cslscheme lack
 * getters or setters and are reached by reflection in MultiF7Results.
 */
package kd.fi.bcm.business.dimension.basedata;

public class MultiF7Result {
    private long id;
    private String name;
    private int scope;
    private long pid;
    private String number;
    private long cslscheme;

    public MultiF7Result() {
    }

    public long getCslscheme() {
        return cslscheme;
    }

    public long getId() {
        return id;
    }

    public long getPid() {
        return pid;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
