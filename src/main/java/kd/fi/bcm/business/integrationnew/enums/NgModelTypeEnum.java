package kd.fi.bcm.business.integrationnew.enums;

/** The kind of application a data-integration model belongs to: consolidation, financial report, budget. */
public enum NgModelTypeEnum {
    NGCMMODEL(1, "cm"), NGFRMODEL(2, "fr"), NGBGMODEL(3, "bg");

    private final Integer code;
    private final String appType;

    NgModelTypeEnum(Integer code, String appType) {
        this.code = code;
        this.appType = appType;
    }

    public Integer getCode() {
        return code;
    }

    public String getAppType() {
        return appType;
    }

    /** The model type with the given code; null when there is none. */
    public static NgModelTypeEnum getEnumByCode(Object code) {
        for (NgModelTypeEnum e : values()) {
            if (e.code.toString().equals(String.valueOf(code))) {
                return e;
            }
        }
        return null;
    }
}
