package kd.fi.bcm.business.disclosure.enums;

public enum DmDimMemberEntityEnum {
    ;


    public static String getNewEntityNum(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String getOldEntityNum(String arg0) {
        // TODO behaviour
        return null;
    }
}
