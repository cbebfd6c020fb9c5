// Stand-in for the host platform: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterDeleteRowEventArgs extends RowEventArgs {
    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }
}
