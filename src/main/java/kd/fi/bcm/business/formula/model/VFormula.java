package kd.fi.bcm.business.formula.model;

/** The value function v(dim.member, ...): the cell value at the given members. */
public class VFormula extends Formula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "v";

    public VFormula() {
        super(NAME);
    }

    public static String getVName() {
        return NAME;
    }
}
