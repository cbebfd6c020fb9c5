// Stand-in for the host platform: loads the referenced (base data) objects of data entities.
package kd.bos.entity.datamodel;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type);
}
