package kd.fi.bcm.business.template.model;

/** A row of an entity's entry: an entity object with its position (seq) in the entry. */
public class DynaEntryObject extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String SEQ = "seq";

    public int getSeq() {
        return getInt(SEQ);
    }

    public void setSeq(int seq) {
        put(SEQ, seq);
    }
}
