// Stand-in for the host platform: a hyperlink cell of a list was clicked.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentRow;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    /** The row clicked. */
    public int getIndex() {
        return getRowIndex();
    }

    /** The key of the list control clicked. */
    public String getKey() {
        return getSource() instanceof kd.bos.form.control.Control ? ((kd.bos.form.control.Control) getSource()).getKey() : null;
    }

    /** The column clicked (its field). */
    public String getColId() {
        return getFieldName();
    }
}
