/*
 * Holds the outcome of a data collection run: a map of named values, a message text and flags for
 * sorting and re-collecting, each set and read through plain accessors that add no checks or
 * defaults beyond Java's null and false.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

public class DataCollectModel {
    private Map<String,Object> result;
    private String msg;
    private boolean hasDim;
    /**
     * The flags start false and stay false until their setter is called; nothing here ties them to
     * the result map.
     */
    private boolean sort;
    private boolean reCollect;

    public DataCollectModel() {
    }

    public String getMsg() {
        return msg;
    }

    public Map<String,Object> getResult() {
        return result;
    }

    /** What the collection runs on, by name, and what it answered. */
    public void setResult(Map<String,Object> result) {
        this.result = result;
    }

    public boolean isSort() {
        return sort;
    }

    public boolean isReCollect() {
        return reCollect;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setReCollect(boolean reCollect) {
        this.reCollect = reCollect;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
