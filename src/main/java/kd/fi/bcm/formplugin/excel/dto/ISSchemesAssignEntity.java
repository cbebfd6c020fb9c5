/*
 * Pairs an entity id with an int range; both read 0 until set, and neither setter checks its
 * value.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class ISSchemesAssignEntity {
    private long entityId;
    private int range;

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
