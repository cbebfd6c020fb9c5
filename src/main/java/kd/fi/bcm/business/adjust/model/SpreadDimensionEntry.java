package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class SpreadDimensionEntry extends AdjustBaseEntry {

    public SpreadDimensionEntry(RptAdjustTemplateModel arg0) {
    }

    public SpreadDimensionEntry(AdjustModel arg0) {
    }

    public SpreadDimensionEntry(DynaEntityObject arg0) {
    }

    /** The adjustment template's entry of spread (row) dimensions. */
    @Override
    protected String entryName() {
        return "spreadmembentry";
    }
}
