// Stand-in for the host platform: the type of a base data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The property the base data is named by: <entity>.numberprop of entity/metadata.properties, "number" where unset. */
    public String getNumberProperty() {
        return kd.bos.orm.EntityStore.metadata().getProperty(String.valueOf(getName()).toLowerCase() + ".numberprop", "number");
    }

    public String getNameProperty() {
        return "name";
    }
}
