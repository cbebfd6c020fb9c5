// Stand-in for the host platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends RowEventArgs {
    private static final long serialVersionUID = 1L;

    public AfterAddRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }

    /** Where the first new row went. */
    public int getInsertRow() {
        int[] rows = getRowIndexs();
        return rows.length == 0 ? -1 : rows[0];
    }
}
