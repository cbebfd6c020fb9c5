package kd.fi.bcm.business.disclosure.enums;

public enum DisModelTypeEnum {
    // Disclosure model type "2": the model is built on an EB (epm_model) model; "1"/"3" are on bcm models.
    EB("2");

    private Object type;

    DisModelTypeEnum(String type) {
        this.type = type;
    }

    public static kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum getEnumByType(String modeltype) {
        for (DisModelTypeEnum e : values()) {
            if (e.type.equals(modeltype)) {
                return e;
            }
        }
        return null;
    }

    public Object getType() {
        return type;
    }
}
