// Stand-in for the host platform: a property that is a field of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IFieldHandle extends IDataEntityProperty {
    /** The ids of the compare groups the field offers in filters, comma separated. */
    String getCompareGroupID();
}
