// Stand-in for the host platform: an event about some rows of an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.RowDataEntity;

public class RowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int[] rowIndexs;
    private boolean cancel;

    public RowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities == null ? new RowDataEntity[0] : rowDataEntities;
        this.rowIndexs = new int[this.rowDataEntities.length];
        for (int i = 0; i < this.rowDataEntities.length; i++) {
            rowIndexs[i] = this.rowDataEntities[i].getRowIndex();
        }
    }

    /** The entry's property; an entry of a plain dynamic type is shown as an entry property of the same name and rows. */
    public EntryProp getEntryProp() {
        if (entryProp instanceof EntryProp || entryProp == null) {
            return (EntryProp) entryProp;
        }
        IDataEntityType item = entryProp instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) entryProp).getItemType() : null;
        return new EntryProp(entryProp.getName(), item instanceof DynamicObjectType ? (DynamicObjectType) item : null);
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
