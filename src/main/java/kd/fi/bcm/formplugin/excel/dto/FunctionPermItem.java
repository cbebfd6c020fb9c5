/*
 * Holds an entity number and an item number fixed at construction, plus a hasPerm flag that stays
 * false until setHasPerm is called.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class FunctionPermItem {

    /**
     * This is the only constructor and it takes both numbers, so tools that need a no-argument
     * constructor cannot create this type.
     */
    public FunctionPermItem(String entity, String item){
        this.entityNumber=entity;
        this.itemNumber=item;
    }

    private String entityNumber;

    private String itemNumber;

    private boolean hasPerm;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }
}
