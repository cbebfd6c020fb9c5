/*
 * Describes one inner-trade field through plain setters with no checks, so null strings and a null
 * enum list pass through as given. IntrMergeContext indexes merge, seller and buyer fields by
 * getNumber. It collects the numbers of fields marked join key as its join keys, and the numbers
 * of fields marked unique as each side's unique keys. The formula calculation reads showType to
 * decide which fields feed DVB lookups.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.List;

public class IntrField implements java.io.Serializable {
    private String number;
    /**
     * IntrCalculateFormulaHelper treats a field whose show type is "F7" as a member field, whose
     * row value goes into DVB lookups.
     */
    private String showType;
    private String dataType;
    private List<Object> eunmList;
    private String boundField;
    private String name;
    /**
     * When true, IntrMergeContext adds this field's number to its join keys, which pair a seller's
     * rows with a buyer's.
     */
    private boolean joinKey;
    private boolean readOnly;
    private String extFieldRefType;
    private long extFieldRefId;
    /**
     * Boxed, so it stays null until set; extFieldRefId above is a primitive long and reads 0 when
     * never set.
     */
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

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setEunmList(List<Object> eunmList) {
        this.eunmList = eunmList;
    }

    public void setBoundField(String boundField) {
        this.boundField = boundField;
    }

    public void setJoinKey(boolean joinKey) {
        this.joinKey = joinKey;
    }

    public void setExtFieldRefType(String extFieldRefType) {
        this.extFieldRefType = extFieldRefType;
    }

    public void setExtFieldRefId(long extFieldRefId) {
        this.extFieldRefId = extFieldRefId;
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
