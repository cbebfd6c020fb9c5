package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

/** One value of an enum item: its id, its inner number and its display name. */
public class Enumvalue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String innerNum;
    private final String name;

    public Enumvalue(long id, String innerNum, String name) {
        this.id = id;
        this.innerNum = innerNum;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getInnerNum() {
        return innerNum;
    }

    public String getName() {
        return name;
    }
}
