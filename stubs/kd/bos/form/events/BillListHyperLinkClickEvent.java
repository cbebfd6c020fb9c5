// Stand-in for the host platform: a hyperlink cell of a bill list was clicked, with the row it is on.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends kd.bos.list.events.ListHyperLinkClickEvent {
    private static final long serialVersionUID = 1L;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex, currentRow);
    }
}
