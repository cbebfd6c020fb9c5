/*
 * Turns the rows of an area's column member entry into one setting per column dimension, and turns
 * the settings back into rows. When loading, groupByDimension makes a setting for each distinct
 * coldimension, and the reader adds one Member per row. When filling, each member becomes one row,
 * and a setting with no members becomes a single row whose member id is 0.
 */
package kd.fi.bcm.business.template.model;


import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A column dimension of a template area: the members laid out across the columns. Column layout
 * values of a row (colgroup, header, colindex, displaychild) stay with its member.
 */
public class ColDimensionEntry extends MembSettingBaseDetail {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "colmembdetail";

    private static final String[] LAYOUT = {"colgroup", "header", "colindex", "displaychild"};

    private transient AreaRangeEntry area;

    public ColDimensionEntry(AreaRangeEntry area) {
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

    /** The settings in rows of an area's column entry (coldimension, colmembid, seq and layout values). */
    public List<ColDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<AreaRangeEntry> parent) {
        // The factory ignores the dimension it is given, because groupByDimension sets it
        // afterwards. A setting's seq is the seq of the first row of its dimension.
        return groupByDimension(rows, "coldimension", d -> new ColDimensionEntry(parent.get()), (entry, row) -> {
            // toMember returns null when the id is 0, so no member is added. For example, the
            // placeholder row that fill writes for a setting with no members reads back as a
            // setting with an empty member list.
            Member member = toMember(entry.getDimension(), row.get("colmembid"));
            if (member != null) {
                if (has(row, "colmembscope")) {
                    member.setScope(row.getInt("colmembscope"));
                }
                for (String key : LAYOUT) {
                    if (has(row, key)) {
                        member.put(key, row.get(key));
                    }
                }
                entry.getMembers().add(member);
            }
        });
    }

    void fill(DynamicObjectCollection rows) {
        if (getMembers().isEmpty()) {
            // This placeholder row keeps a setting that has no members in the entry, so the
            // dimension is not lost.
            DynamicObject row = rows.addNew();
            row.set("coldimension", getDimension() == null ? null : getDimension().getId());
            row.set("colmembid", 0L);
            row.set(SEQ, getSeq());
            return;
        }
        for (Member member : getMembers()) {
            DynamicObject row = rows.addNew();
            row.set("coldimension", getDimension() == null ? null : getDimension().getId());
            row.set("colmembid", member.getId());
            // Every row of a setting gets the same seq, which matches how load takes the seq from
            // the first row.
            row.set(SEQ, getSeq());
            for (String key : LAYOUT) {
                if (member.containsKey(key)) {
                    row.set(key, member.get(key));
                }
            }
        }
    }
}
