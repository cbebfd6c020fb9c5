package kd.fi.bcm.business.chkcheck.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MultiTemplateModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private Long tempId;
    private String number;
    private DynamicObjectType basetype;
    private DynamicObjectType type;
    private Object lastTempId;

    public MultiTemplateModel(long arg0) {
        this.tempId = arg0;
    }

    public MultiTemplateModel(long arg0, String arg1) {
        this.tempId = arg0;
        this.number = arg1;
    }

    /** Template id, the id of the last template of its group, template number. */
    public MultiTemplateModel(long arg0, Long arg1, String arg2) {
        this.tempId = arg0;
        this.lastTempId = arg1;
        this.number = arg2;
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
