/*
 * Carries one picked source member as three text fields. Each field is filled through its own
 * setter and stays null until set.
 */
package kd.fi.bcm.business.integration.model;

import java.io.Serializable;

/** A source-system dimension member picked in a mapping F7: id, number and name. */
public class SrcDimCommonModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is held as a String, so callers comparing it with numeric ids must convert it first.
     */
    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
