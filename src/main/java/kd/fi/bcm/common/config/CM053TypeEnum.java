package kd.fi.bcm.common.config;

// AUTO-SKELETON

public enum CM053TypeEnum {
    EXCEPTION;


    public Object getValue() {
        return null;
    }
}
