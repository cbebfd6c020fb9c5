// Stand-in for the host platform: a hyperlink cell of a list was clicked.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentRow;
    private String linkKey;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    /** The key of the link clicked where a cell shows several (e.g. the calls of a formula); null for the cell itself. */
    public void setLinkKey(String linkKey) {
        this.linkKey = linkKey;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }

    /** The row clicked. */
    public int getIndex() {
        return getRowIndex();
    }

    /** The key of the link clicked in the cell, else of the list control clicked. */
    public String getKey() {
        return linkKey != null ? linkKey : getSource() instanceof kd.bos.form.control.Control ? ((kd.bos.form.control.Control) getSource()).getKey() : null;
    }

    /** The column clicked (its field). */
    public String getColId() {
        return getFieldName();
    }
}
