package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;

/** A dimension (or member) on one side of a mapping: its id, number, name and the entity its members live in. */
public class MappedDimItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    private final String name;

    private final String entityNumb;

    public MappedDimItem(Long id, String number, String name, String entityNumb) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.entityNumb = entityNumb;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Number of the entity the dimension's members live in. */
    public String getEntityNumb() {
        return entityNumb;
    }
}
