/*
 * Holds one filter dimension's members and moves them between the model and a template entity's
 * filter entry rows. loadDynaObject turns each row into a FilterDimMember, which is custom when
 * the row names a user-defined property. fill writes one row per member back and uses the same
 * custom flag to choose the id that goes into filtermembid.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A filter dimension of a template: the members (or property values) that the report's data is
 * limited to.
 */
public class FilterDimensionEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "filtermembentry";

    /**
     * Transient, so after Java deserialization getTemplate gives null.
     */
    private transient TemplateModel template;

    private final List<FilterDimMember> members = new ArrayList<>();

    public FilterDimensionEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    @Override
    protected String entryName() {
        return ENTRY;
    }

    public List<FilterDimMember> getMembers() {
        return members;
    }

    /**
     * The settings in rows of the filter entry (filterdimension, filtermembid, filtermembound,
     * filtermemproperty, seq); a row with a property holds a property value.
     */
    public List<FilterDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> parent) {
        return groupByDimension(rows, "filterdimension", d -> new FilterDimensionEntry(parent.get()), (entry, row) -> {
            Object property = has(row, "filtermemproperty") ? row.get("filtermemproperty") : null;
            int scope = has(row, "filtermembound") ? row.getInt("filtermembound") : 0;
            FilterDimMember fm = new FilterDimMember();
            fm.setDimension(entry.getDimension());
            fm.setScope(scope);
            // A missing, null or id-0 property makes an ordinary member; any other value makes a
            // custom one. For example, property 77 with filtermembid 501 gives MembProperty 501
            // under CustomProperty 77, and fm takes id 501; a property held as a bare value keeps
            // only its id.
            if (property != null && toLong(property) != 0L) {
                fm.setCustom(true);
                MembProperty mp = new MembProperty();
                mp.setId(toLong(row.get("filtermembid")));
                mp.setScope(scope);
                CustomProperty cp = new CustomProperty();
                if (property instanceof DynamicObject) {
                    cp.loadSimple((DynamicObject) property);
                } else {
                    cp.setId(toLong(property));
                }
                mp.setCustomProperty(cp);
                fm.setMembProperty(mp);
                fm.setId(mp.getId());
            } else {
                Member m = toMember(entry.getDimension(), row.get("filtermembid"));
                if (m == null) {
                    // The member could not be resolved, so only this row is skipped.
                    return;
                }
                // putAll copies only map entries; the dimension is a plain field, which is why
                // setDimension is called on fm first.
                fm.putAll(m);
            }
            entry.getMembers().add(fm);
        });
    }

    void fill(DynamicObjectCollection rows) {
        for (FilterDimMember fm : members) {
            DynamicObject row = rows.addNew();
            row.set("filterdimension", getDimension() == null ? null : getDimension().getId());
            // Mirrors loading: a custom member writes 501 and 77 from the example above, and any
            // other member writes its own id and a null property.
            row.set("filtermembid", fm.isCustom() && fm.getMembProperty() != null ? fm.getMembProperty().getId() : fm.getId());
            row.set("filtermembound", fm.getScope());
            row.set("filtermemproperty", fm.isCustom() && fm.getMembProperty() != null
                    && fm.getMembProperty().getCustomProperty() != null
                    ? fm.getMembProperty().getCustomProperty().getId() : null);
            row.set(SEQ, getSeq());
        }
    }
}
