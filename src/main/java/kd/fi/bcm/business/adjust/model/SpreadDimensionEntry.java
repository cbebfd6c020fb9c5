package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

public class SpreadDimensionEntry extends AdjustBaseEntry {

    public SpreadDimensionEntry(RptAdjustTemplateModel model) {
    }

    public SpreadDimensionEntry(AdjustModel model) {
    }

    public SpreadDimensionEntry(DynaEntityObject model) {
    }

    /**
     * The sign of the entry's sheet column: the one it was given (the merge node's), else its dimension's member
     * entity, which the sheet keys by the column's dimension (AdjustModelUtil.createOrGetIndexMap).
     */
    @Override
    public String getNumber() {
        String number = super.getNumber();
        return number == null && getDimension() != null ? getDimension().getMemberEntityNumber() : number;
    }

    /** The adjustment template's entry of spread (row) dimensions. */
    @Override
    protected String entryName() {
        return "spreadmembentry";
    }
}
