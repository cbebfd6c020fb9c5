package kd.fi.bcm.business.chkcheck.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MultiTemplateModel {
    private boolean tempId;
    private Object number;
    private DynamicObjectType basetype;
    private DynamicObjectType type;
    private Object lastTempId;

    public MultiTemplateModel(long arg0) {
    }

    public MultiTemplateModel(long arg0, String arg1) {
    }

    public MultiTemplateModel(long arg0, Long arg1, String arg2) {
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public Object getLastTempId() {
        return lastTempId;
    }

    public Object getNumber() {
        return number;
    }

    public boolean getTempId() {
        return tempId;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }
}
