package kd.fi.bcm.common.config;

// AUTO-SKELETON (the codes are not confirmed by any caller: the form's combo items are not in the repository)
/**
 * What parameter CM053 does for a scenario when lower organisations have not submitted: nothing,
 * ask before the one-key merge, or forbid it. The value is the row's "setting".
 */
public enum CM053SettingEnum {
    NOT_CONTROL("1"),
    ONLY_TIP("2"),
    NOT_ALLOWED("3");

    private final String value;

    CM053SettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
