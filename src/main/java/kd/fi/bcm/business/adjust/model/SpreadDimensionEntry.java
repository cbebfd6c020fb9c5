package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class SpreadDimensionEntry extends AdjustBaseEntry {

    public SpreadDimensionEntry(RptAdjustTemplateModel model) {
    }

    public SpreadDimensionEntry(AdjustModel model) {
    }

    public SpreadDimensionEntry(DynaEntityObject model) {
    }

    /** The adjustment template's entry of spread (row) dimensions. */
    @Override
    protected String entryName() {
        return "spreadmembentry";
    }
}
