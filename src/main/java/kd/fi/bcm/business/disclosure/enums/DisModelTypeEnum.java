package kd.fi.bcm.business.disclosure.enums;

public enum DisModelTypeEnum {
    EB;

    private Object type;

    public static kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum getEnumByType(String arg0) {
        // TODO behaviour
        return null;
    }

    public Object getType() {
        return type;
    }
}
