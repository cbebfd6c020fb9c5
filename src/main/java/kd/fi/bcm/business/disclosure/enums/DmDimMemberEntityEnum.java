package kd.fi.bcm.business.disclosure.enums;

public enum DmDimMemberEntityEnum {
    ;


    public static String getNewEntityNum(String membermodel) {
        // The disclosure member entity that replaces a dimension member entity. The code names no separate
        // disclosure member entities (the enum has no pairs), so every member entity stands for itself.
        return membermodel;
    }

    public static String getOldEntityNum(String entity) {
        // The dimension member entity a disclosure member entity replaced; with no pairs, the entity itself.
        return entity;
    }
}
