// Stand-in for the host platform: a list of data entities that knows its owner.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DataEntityCollection<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;
    private Object parent;

    public DataEntityCollection() {
    }

    public DataEntityCollection(Object parent) {
        this.parent = parent;
    }

    public DataEntityCollection(Object parent, Collection<? extends T> items) {
        super(items);
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }
}
