package kd.fi.bcm.common.config;

// AUTO-SKELETON

public enum CM053SettingEnum {
    NOT_CONTROL, ONLY_TIP;


    public Object getValue() {
        return null;
    }
}
