// Stand-in for the host platform: event sent after rows were picked in a base-data field's pick list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, Object inputValue) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.inputValue = inputValue;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    /** The first row picked; null when none. */
    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null
                : listSelectedRowCollection.get(0);
    }

    /** The primary key picked or typed into the field. */
    public Object getInputValue() {
        return inputValue;
    }
}
