package kd.fi.bcm.formplugin.tree.task;

import java.io.Serializable;

/**
 * One member a task catalog is set for (scenario, year, period or currency): id, number and name
 * as read from the catalog.
 */
public class TaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object id;
    private final Object number;
    private final Object name;

    public TaskParam(Object id, Object number, Object name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public Object getNumber() {
        return number;
    }

    public Object getName() {
        return name;
    }
}
