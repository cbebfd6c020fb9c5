// Stand-in for the host platform: the filter a report queries with (its header conditions and flexible ones).
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private final java.util.Map<String, kd.bos.orm.query.QFilter> commFilter = new java.util.HashMap<>();

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        FilterItemInfo old = getFilterItem(propName);
        if (old != null) {
            filterItems.remove(old);
        }
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems == null ? new ArrayList<FilterItemInfo>() : flexFilterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    /** Common filters by the entity they apply to. */
    public java.util.Map<String, kd.bos.orm.query.QFilter> getCommFilter() {
        return commFilter;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value; // a base data field reads as its id
        return value == null ? null : value.toString();
    }

    public long getLong(String propName) {
        Object value = getValue(propName);
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String propName) {
        Object value = getValue(propName);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public BigDecimal getBigDecimal(String propName) {
        Object value = getValue(propName);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    /** The conditions as text, one "name compare value" a line. */
    public String toSerializedString() {
        StringBuilder sb = new StringBuilder();
        for (FilterItemInfo item : filterItems) {
            sb.append(item).append('\n');
        }
        for (FilterItemInfo item : flexFilterItems) {
            sb.append(item).append('\n');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
