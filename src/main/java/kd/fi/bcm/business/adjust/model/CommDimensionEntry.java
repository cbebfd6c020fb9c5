/*
 * One member row of a template's common dimension. It takes an adjustment model, a report
 * adjustment template model or any DynaEntityObject as its owner, and entryName ties it to
 * commembentry.
 */
package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class CommDimensionEntry extends AdjustBaseEntry {

    public CommDimensionEntry(AdjustModel model) {
    }

    public CommDimensionEntry(RptAdjustTemplateModel model) {
    }

    public CommDimensionEntry(DynaEntityObject model) {
    }

    /** The adjustment template's entry of common-dimension members. */
    @Override
    protected String entryName() {
        return "commembentry";
    }
}
