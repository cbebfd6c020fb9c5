// Stand-in for the host platform: the type of a referenced entity as seen from a reference field.
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    private String nameProperty = "name";

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
