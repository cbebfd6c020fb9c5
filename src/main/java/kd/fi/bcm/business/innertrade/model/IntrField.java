package kd.fi.bcm.business.innertrade.model;

import java.util.List;

public class IntrField {
    private String number;
    private Object showType;
    private Object dataType;
    private List<Object> eunmList;
    private Object boundField;
    private String name;
    private boolean joinKey;
    private boolean readOnly;
    private Object extFieldRefType;
    private long extFieldRefId;
    private String id;

    public String getNumber() {
        return number;
    }

    public Object getShowType() {
        return showType;
    }

    public Object getDataType() {
        return dataType;
    }

    public List<Object> getEunmList() {
        return eunmList;
    }

    public Object getBoundField() {
        return boundField;
    }

    public String getName() {
        return name;
    }

    public boolean isJoinKey() {
        return joinKey;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Object getExtFieldRefType() {
        return extFieldRefType;
    }

    public long getExtFieldRefId() {
        return extFieldRefId;
    }

    public String getId() {
        return id;
    }


    private boolean unique;
    private boolean required;
    private int seq;

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
