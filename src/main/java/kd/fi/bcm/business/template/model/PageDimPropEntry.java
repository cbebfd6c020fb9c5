/*
 * Holds one page dimension whose members are picked by user-defined property: the properties in
 * use and the chosen property values. loadDynaObject builds both lists from the page property
 * entry rows. fill writes one row per chosen value and names its property by id.
 */
package kd.fi.bcm.business.template.model;


import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Page members of a dimension chosen by user-defined property: the properties used and the
 * property values chosen (each with its scope).
 */
public class PageDimPropEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "pagepropentry";

    /**
     * Transient, so a deserialized entry has no template until it is loaded again.
     */
    private transient TemplateModel template;

    private final List<CustomProperty> customProperties = new ArrayList<>();

    private final List<MembProperty> membProperties = new ArrayList<>();

    public PageDimPropEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    @Override
    protected String entryName() {
        return ENTRY;
    }

    public List<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    public void addCustomProperty(CustomProperty property) {
        customProperties.add(property);
    }

    public List<MembProperty> getAllMembProperties() {
        return membProperties;
    }

    /** The settings in rows of the page property entry (pagepropdim, property, membprop, propbound, seq). */
    public List<PageDimPropEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> parent) {
        return groupByDimension(rows, "pagepropdim", d -> new PageDimPropEntry(parent.get()), (entry, row) -> {
            CustomProperty property = null;
            Object p = row.get("property");
            if (p instanceof DynamicObject) {
                property = new CustomProperty();
                property.loadSimple((DynamicObject) p);
                // A property is added once per id, however many rows name it; the loop checks
                // every known property instead of stopping at the first match.
                boolean known = false;
                for (CustomProperty cp : entry.getCustomProperties()) {
                    known |= cp.getId() == property.getId();
                }
                if (!known) {
                    entry.addCustomProperty(property);
                }
            }
            Object v = row.get("membprop");
            if (v instanceof DynamicObject) {
                MembProperty mp = new MembProperty();
                mp.loadSimple((DynamicObject) v);
                // The value is linked to this row's property object, which is null when the
                // property column holds no data entity.
                mp.setCustomProperty(property);
                // Scope is set only when the entry has a propbound column; otherwise getScope
                // reads 0.
                if (has(row, "propbound")) {
                    mp.setScope(row.getInt("propbound"));
                }
                entry.getAllMembProperties().add(mp);
            }
        });
    }

    void fill(DynamicObjectCollection rows) {
        // Only chosen values produce rows, so a property in customProperties without a value is
        // not written, and a value without a property writes a null property.
        for (MembProperty mp : membProperties) {
            DynamicObject row = rows.addNew();
            row.set("pagepropdim", getDimension() == null ? null : getDimension().getId());
            row.set("property", mp.getCustomProperty() == null ? null : mp.getCustomProperty().getId());
            row.set("membprop", mp.getId());
            row.set("propbound", mp.getScope());
            row.set(SEQ, getSeq());
        }
    }
}
