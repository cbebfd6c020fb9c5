/*
 * Holds one page dimension's members and converts them to and from a template entity's page entry
 * rows. loadDynaObject groups the rows by pagedimension into entries and resolves each member.
 * fill writes the members back.
 */
package kd.fi.bcm.business.template.model;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A page dimension of a template: the members the user may switch between, each with its scope. */
public class PageDimensionEntry extends MembSettingBaseDetail {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "pagemembentry";

    private transient TemplateModel template;

    public PageDimensionEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    @Override
    protected String entryName() {
        return ENTRY;
    }

    /** The settings in rows of the page entry (pagedimension, pagemembid, membbound, seq). */
    public List<PageDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> parent) {
        return groupByDimension(rows, "pagedimension", d -> new PageDimensionEntry(parent.get()), (entry, row) -> {
            Member member = toMember(entry.getDimension(), row.get("pagemembid"));
            // Scope is taken only when the entry has a membbound column, and a member that cannot
            // be resolved is left out.
            if (member != null) {
                if (has(row, "membbound")) {
                    member.setScope(row.getInt("membbound"));
                }
                entry.getMembers().add(member);
            }
        });
    }

    void fill(DynamicObjectCollection rows) {
        // An entry without members still writes one row, with member id 0 and no membbound, so the
        // dimension itself is kept in the saved entity.
        if (getMembers().isEmpty()) {
            DynamicObject row = rows.addNew();
            row.set("pagedimension", getDimension() == null ? null : getDimension().getId());
            row.set("pagemembid", 0L);
            row.set(SEQ, getSeq());
            return;
        }
        for (Member member : getMembers()) {
            DynamicObject row = rows.addNew();
            row.set("pagedimension", getDimension() == null ? null : getDimension().getId());
            row.set("pagemembid", member.getId());
            row.set("membbound", member.getScope());
            // Every row carries the entry's seq, so a dimension with three members writes three
            // rows with the same seq.
            row.set(SEQ, getSeq());
        }
    }
}
