// Stand-in for the host platform: the type of the rows of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
        getPrimaryKey(); // an entry row's primary key comes first, its sequence next, as the platform's entries have them
        addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("seq", Integer.class, null));
    }

    @Override
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType newItemType(String entryName) {
        return new SubEntryType(entryName);
    }
}
