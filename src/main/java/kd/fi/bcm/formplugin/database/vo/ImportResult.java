/*
 * Holds the outcome of checking one imported row: its row number, a description of the offending
 * data, a pass flag and an error message, plus two working values. It implements Serializable, so
 * the non-transient fields survive Java serialization and the transient ones do not.
 */
package kd.fi.bcm.formplugin.database.vo;

import java.io.Serializable;
import java.util.Map;

public class ImportResult implements Serializable {

    private static final long serialVersionUID = -496934494137402795L;

    private int index; // 行号
    private String dims; //错误数据描述
    /**
     * Starts as true, so a row counts as passing until a check sets it to false.
     */
    private boolean checkStatus = true;
    /**
     * 临时校验使用
     */
    private String error; //校验错误
    /**
     * Transient, like the field below, so both are null after Java deserialization.
     */
    private transient Map<String, String> dimNumMemberNumMap; //维度编码映射

    private transient String periodCheckDimStr;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDims() {
        return dims;
    }

    public void setDims(String dims) {
        this.dims = dims;
    }

    public boolean isCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Map<String, String> getDimNumMemberNumMap() {
        return dimNumMemberNumMap;
    }

    public void setDimNumMemberNumMap(Map<String, String> dimNumMemberNumMap) {
        this.dimNumMemberNumMap = dimNumMemberNumMap;
    }

    public String getPeriodCheckDimStr() {
        return periodCheckDimStr;
    }

    public void setPeriodCheckDimStr(String periodCheckDimStr) {
        this.periodCheckDimStr = periodCheckDimStr;
    }
}
