package kd.fi.bcm.common.config;

// AUTO-SKELETON

public enum CM053SettingEnum {
    NOT_CONTROL, ONLY_TIP;


    public String getValue() {
        return String.valueOf(ordinal() + 1);
    }
}
