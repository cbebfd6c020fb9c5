/*
 * Carries a template id, optionally its number and the id of the last template of its group, plus
 * two object types set after construction.
 */
package kd.fi.bcm.business.chkcheck.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MultiTemplateModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Boxed, yet every constructor sets it from a primitive long and there is no setter, so
     * getTempId never returns null.
     */
    private Long tempId;
    private String number;
    private DynamicObjectType basetype;
    private DynamicObjectType type;
    /**
     * Stored as Object although the constructor takes a Long; it stays null with the first two
     * constructors or when null is passed.
     */
    private Object lastTempId;

    public MultiTemplateModel(long tempId) {
        this.tempId = tempId;
    }

    /**
     * With the single-argument constructor the number stays null.
     */
    public MultiTemplateModel(long tempId, String number) {
        this.tempId = tempId;
        this.number = number;
    }

    /** Template id, the id of the last template of its group, template number. */
    public MultiTemplateModel(long tempId, Long lastTempId, String number) {
        this.tempId = tempId;
        this.lastTempId = lastTempId;
        this.number = number;
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public Object getLastTempId() {
        return lastTempId;
    }

    public String getNumber() {
        return number;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }
}
