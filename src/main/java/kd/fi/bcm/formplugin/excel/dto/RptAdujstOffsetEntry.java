/*
 * Describes one line of an RptAdujstOffset document: its own dimension member map, a direction
 * code, an amount, a query key and a description, all stored exactly as set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Map;

public class RptAdujstOffsetEntry {

    private Map<String, String> dimMembers;
    /**
     * Raw integer code read back as set; an unset line reports 0.
     */
    private int direction;
    /**
     * A long, so the amount holds whole numbers only, and an unset line reads 0.
     */
    private long value;
    private String queryKey;
    private String description;

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
