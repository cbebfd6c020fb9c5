// Stand-in for the host platform: a property that holds a referenced object.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();

    String getRefIdPropName();
}
