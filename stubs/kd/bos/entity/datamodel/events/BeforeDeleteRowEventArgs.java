// Stand-in for the host platform: rows are about to be deleted from an entry; a plug-in may cancel.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class BeforeDeleteRowEventArgs extends RowEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeDeleteRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp, rowDataEntities);
    }
}
