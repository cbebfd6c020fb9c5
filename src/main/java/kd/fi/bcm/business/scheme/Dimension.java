package kd.fi.bcm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;

public class Dimension {
    private String number;
    private String name;
    private Object entity;
    private String fieldmapped;
    private Long id;
    private boolean issys;
    private String membermodel;
    private int seq;
    private Object dynamicObject;
    private Object shortnum;

    public Dimension(DynamicObject arg0) {
    }

    public Object getDynamicObject() {
        return dynamicObject;
    }

    public Object getEntity() {
        return entity;
    }

    public String getFieldmapped() {
        return fieldmapped;
    }

    public Long getId() {
        return id;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    public Object getShortnum() {
        return shortnum;
    }

    public boolean isIssys() {
        return issys;
    }
}
