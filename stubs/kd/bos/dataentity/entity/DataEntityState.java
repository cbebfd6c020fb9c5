// Stand-in for the host platform: the state of a data entity (loaded from the store, changed properties).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject owner;
    private boolean fromDatabase;
    private final Set<String> changed = new LinkedHashSet<>();
    private final Map<String, Integer> entryRowCounts = new HashMap<>();
    private final Map<String, Integer> entryPageSizes = new HashMap<>();
    private final Map<String, Integer> entryStartRows = new HashMap<>();

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        if (fromDatabase) {
            changed.clear();
        }
    }

    void markChanged(String propName) {
        changed.add(propName.toLowerCase());
    }

    public boolean isChanged(String propName) {
        return changed.contains(propName.toLowerCase());
    }

    public void setDirty(boolean dirty) {
        if (!dirty) {
            changed.clear();
        }
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            if (changed.contains(p.getName().toLowerCase())) {
                props.add(p);
            }
        }
        return props;
    }

    /** Marks the property at the ordinal as changed or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal < 0 || ordinal >= owner.getDataEntityType().getProperties().size()) {
            return;
        }
        String name = owner.getDataEntityType().getProperties().get(ordinal).getName().toLowerCase();
        if (changed) {
            this.changed.add(name);
        } else {
            this.changed.remove(name);
        }
    }

    public void setEntryPageSize(String entryName, int size) {
        entryPageSizes.put(entryName, size);
    }

    public int getEntryPageSize(String entryName) {
        Integer s = entryPageSizes.get(entryName);
        return s == null ? 0 : s;
    }

    public void setEntryStartRowIndex(String entryName, int index) {
        entryStartRows.put(entryName, index);
    }

    public int getEntryStartRowIndex(String entryName) {
        Integer s = entryStartRows.get(entryName);
        return s == null ? 0 : s;
    }

    public void setEntryRowCount(String entryName, int count) {
        entryRowCounts.put(entryName, count);
    }

    public int getEntryRowCount(String entryName) {
        Integer c = entryRowCounts.get(entryName);
        return c == null ? 0 : c;
    }
}
