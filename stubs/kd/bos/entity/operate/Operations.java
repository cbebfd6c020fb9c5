// Stand-in for the host platform: the operations of an entity, as settings (opkey by operation type).
package kd.bos.entity.operate;

public class Operations {
    private final String entityNumber;

    public Operations(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The key of the save operation. */
    public String getSave() {
        return "save";
    }
}
