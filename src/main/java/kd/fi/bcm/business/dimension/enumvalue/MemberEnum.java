package kd.fi.bcm.business.dimension.enumvalue;

public enum MemberEnum {
    ;

    private Object enumItem;

    public Object getEnumItem() {
        return enumItem;
    }
}
