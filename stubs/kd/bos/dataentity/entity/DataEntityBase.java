// Stand-in for the host platform: base of the data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
