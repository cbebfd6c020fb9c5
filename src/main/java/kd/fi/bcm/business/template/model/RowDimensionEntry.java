/*
 * Holds one row dimension of a data area and converts it to and from the area's row detail rows.
 * loadDynaObject groups the rows by rowdimension and resolves each member with its scope, and fill
 * writes them back. The owning area is kept as the parent.
 */
package kd.fi.bcm.business.template.model;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A row dimension of a template area: the members laid out down the rows. */
public class RowDimensionEntry extends MembSettingBaseDetail {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "rowmembdetail";

    /**
     * Transient, so a deserialized entry has no area until it is loaded again.
     */
    private transient AreaRangeEntry area;

    public RowDimensionEntry(AreaRangeEntry area) {
        this.area = area;
    }

    public AreaRangeEntry getArea() {
        return area;
    }

    @Override
    protected String entryName() {
        return ENTRY;
    }

    @Override
    public DynamicObject genDynamicObject() {
        return AreaRangeEntry.newDetailRow(ENTRY, getSeq());
    }

    /** The settings in rows of an area's row entry (rowdimension, rowmembid, rowmembscope, seq). */
    public List<RowDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<AreaRangeEntry> parent) {
        return groupByDimension(rows, "rowdimension", d -> new RowDimensionEntry(parent.get()), (entry, row) -> {
            Member member = toMember(entry.getDimension(), row.get("rowmembid"));
            if (member != null) {
                if (has(row, "rowmembscope")) {
                    member.setScope(row.getInt("rowmembscope"));
                }
                entry.getMembers().add(member);
            }
        });
    }

    void fill(DynamicObjectCollection rows) {
        // With no members, one row is still written (member id 0, no scope), so the dimension
        // survives a save.
        if (getMembers().isEmpty()) {
            DynamicObject row = rows.addNew();
            row.set("rowdimension", getDimension() == null ? null : getDimension().getId());
            row.set("rowmembid", 0L);
            row.set(SEQ, getSeq());
            return;
        }
        for (Member member : getMembers()) {
            DynamicObject row = rows.addNew();
            row.set("rowdimension", getDimension() == null ? null : getDimension().getId());
            row.set("rowmembid", member.getId());
            // Scope goes to rowmembscope, the column loadDynaObject reads back. For example, two
            // members write two rows that share this entry's seq.
            row.set("rowmembscope", member.getScope());
            row.set(SEQ, getSeq());
        }
    }
}
