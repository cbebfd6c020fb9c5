package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class CommDimensionEntry extends AdjustBaseEntry {

    public CommDimensionEntry(AdjustModel arg0) {
    }

    public CommDimensionEntry(RptAdjustTemplateModel arg0) {
    }

    public CommDimensionEntry(DynaEntityObject arg0) {
    }

    /** The adjustment template's entry of common-dimension members. */
    @Override
    protected String entryName() {
        return "commembentry";
    }
}
