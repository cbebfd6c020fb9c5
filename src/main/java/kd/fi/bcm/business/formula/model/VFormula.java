package kd.fi.bcm.business.formula.model;

/** The value function v(dim.member, ...): the cell value at the given members. */
public class VFormula extends Formula {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "v";

    public VFormula() {
        super(NAME);
    }

    /** The function as written in a formula (V or v). */
    public VFormula(String name) {
        super(name);
    }

    public static String getVName() {
        return NAME;
    }
}
