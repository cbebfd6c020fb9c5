package kd.fi.bcm.common.config;

// AUTO-SKELETON (the code is not confirmed by any caller: the form's combo items are not in the repository)
/** The type of a CM044/CM053 scenario row (its "type"): an exception row, whose setting is fixed to tip-only. */
public enum CM053TypeEnum {
    EXCEPTION("1");

    private final String value;

    CM053TypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
