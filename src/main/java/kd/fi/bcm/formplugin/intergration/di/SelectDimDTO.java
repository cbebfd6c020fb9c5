package kd.fi.bcm.formplugin.intergration.di;

import java.io.Serializable;

/**
 * A dimension (or member) picked on the dimension setting form: id, number, name and its type.
 */
public class SelectDimDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    /** Read directly by the dimension map list of this package. */
    String type;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
