// Stand-in for the host platform: the rows of an entry (or query result), each a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends DataEntityCollection<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(parent);
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> items) {
        super(parent);
        this.type = type;
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    private int startRowIndex;

    /** The rows are all in memory; this is the index of the first of them in the whole entry. */
    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    /** All rows are held: the page is the whole collection. */
    public int getPageSize() {
        return size();
    }

    public int getRowCount() {
        return size();
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public DynamicObject addNew() {
        if (type == null) {
            type = new DynamicObjectType("entryentity");
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        row.set("seq", size());
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && getParent() instanceof DynamicObject) {
            row.setParent(getParent());
        }
        if (type == null && row != null) {
            type = row.getDynamicObjectType();
        }
    }
}
