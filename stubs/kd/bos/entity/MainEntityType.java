// Stand-in for the host platform: the type of a main entity (bill or base data), handed out by EntityMetadataCache.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
