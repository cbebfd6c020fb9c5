package kd.fi.bcm.business.disclosure.enums;

public enum DmDimMemberEntityEnum {
    ;


    public static String getNewEntityNum(String arg0) {
        // The disclosure member entity that replaces a dimension member entity. The first commit names no separate
        // disclosure member entities (the enum has no pairs), so every member entity stands for itself.
        return arg0;
    }

    public static String getOldEntityNum(String arg0) {
        // The dimension member entity a disclosure member entity replaced; with no pairs, the entity itself.
        return arg0;
    }
}
