// Stand-in for the host platform: what a bill list keeps between requests (the rows of its current page).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListCache {
    private ListSelectedRowCollection currentListAllRowCollection = new ListSelectedRowCollection();

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentListAllRowCollection;
    }

    public void setCurrentListAllRowCollection(ListSelectedRowCollection rows) {
        this.currentListAllRowCollection = rows == null ? new ListSelectedRowCollection() : rows;
    }
}
