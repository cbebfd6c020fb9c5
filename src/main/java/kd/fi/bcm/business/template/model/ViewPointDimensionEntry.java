package kd.fi.bcm.business.template.model;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A viewpoint dimension of a template: the dimension fixed to one member for the whole report. */
public class ViewPointDimensionEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    public static final String ENTRY = "viewpointmembentry";

    private transient TemplateModel template;

    public ViewPointDimensionEntry(TemplateModel template) {
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    @Override
    protected String entryName() {
        return ENTRY;
    }

    /** The settings in rows of the viewpoint entry (viewdimension, viewmembid, seq). */
    public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> parent) {
        return groupByDimension(rows, "viewdimension", d -> new ViewPointDimensionEntry(parent.get()),
                (entry, row) -> entry.setMember(toMember(entry.getDimension(), row.get("viewmembid"))));
    }

    void fill(DynamicObject row) {
        row.set("viewdimension", getDimension() == null ? null : getDimension().getId());
        row.set("viewmembid", getMember() == null ? 0L : getMember().getId());
        row.set(SEQ, getSeq());
    }
}
