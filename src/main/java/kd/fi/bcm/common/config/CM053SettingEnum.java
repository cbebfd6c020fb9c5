package kd.fi.bcm.common.config;

public enum CM053SettingEnum {
    ;
}
