// Stand-in for the host platform: one selected row of a list (primary key, number, name, row key); carried as JSON (a custom
// parameter) under the platform's keys, pkv the primary key and nu the number.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private boolean pkLongType = true;
    private String number;
    private String name;
    private int rowKey = -1;
    private boolean selected;
    private Object entryPrimaryKeyValue;
    private String billNo;
    private String billStatus;
    private final Map<String, Object> values = new HashMap<>();

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.pkLongType = primaryKeyValue == null || primaryKeyValue instanceof Long;
    }

    public ListSelectedRow(Object primaryKeyValue, boolean pkLongType) {
        this.primaryKeyValue = primaryKeyValue;
        this.pkLongType = pkLongType;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "pkv")
    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "pkv")
    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public boolean isPkLongType() {
        return pkLongType;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "nu")
    public String getNumber() {
        return number;
    }

    @com.alibaba.fastjson.annotation.JSONField(name = "nu")
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }





    /** Other column values of the row, by field name. */
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The row's primary key, as the platform's callers read it (Long.valueOf(row.toString())). */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }

    /** The row as the launcher prints it: its primary key, number and name. */
    public String label() {
        return String.valueOf(primaryKeyValue) + (number == null ? "" : " " + number) + (name == null ? "" : " " + name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
