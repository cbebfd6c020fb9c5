package kd.fi.bcm.business.scheme.model;

public class SysPropertyDimensionMember extends AbstractDimensionMember {
    public SysPropertyDimensionMember() {
    }

    /** A member chosen by id and number with its range (RangeEnum value) in the dimension. */
    public SysPropertyDimensionMember(long id, String number, int scope, kd.fi.bcm.business.scheme.Dimension dimension) {
        super(id, number, scope, dimension);
    }
}
