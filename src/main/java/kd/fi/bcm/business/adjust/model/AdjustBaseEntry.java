package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;

public abstract class AdjustBaseEntry extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    /** The number the entry was given (its member entity, or bcm_mergenode, as the layout page gives it); null where none was. */
    private String entryNumber;

    @Override
    public void setNumber(String number) {
        super.setNumber(number);
        this.entryNumber = number;
    }

    /** The entry's own number where it was given one, else the chosen member's (an entry read from a stored adjustment). */
    @Override
    public String getNumber() {
        return entryNumber != null ? entryNumber : super.getNumber();
    }
}
