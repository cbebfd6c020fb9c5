package kd.fi.bcm.common.config;

// AUTO-SKELETON

public enum CM053TypeEnum {
    EXCEPTION;


    public String getValue() {
        return String.valueOf(ordinal() + 1);
    }
}
