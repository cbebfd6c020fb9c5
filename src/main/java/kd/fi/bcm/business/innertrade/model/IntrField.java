package kd.fi.bcm.business.innertrade.model;

import java.util.List;

public class IntrField {
    private String number;
    private String showType;
    private String dataType;
    private List<Object> eunmList;
    private String boundField;
    private String name;
    private boolean joinKey;
    private boolean readOnly;
    private String extFieldRefType;
    private long extFieldRefId;
    private Long id;

    public String getNumber() {
        return number;
    }

    public String getShowType() {
        return showType;
    }

    public String getDataType() {
        return dataType;
    }

    public List<Object> getEunmList() {
        return eunmList;
    }

    public String getBoundField() {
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

    public String getExtFieldRefType() {
        return extFieldRefType;
    }

    public long getExtFieldRefId() {
        return extFieldRefId;
    }

    public Long getId() {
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
