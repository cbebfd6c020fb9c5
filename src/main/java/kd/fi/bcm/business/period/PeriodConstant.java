package kd.fi.bcm.business.period;

import java.util.List;

public class PeriodConstant {

    public static String getOrgSelectStr() {
        // The organisation fields the period management tree reads from bcm_entitymembertree; memberid is the member's id.
        return String.join(",", ORG_FIELDS).replace("memberid", "id memberid") + ",parent,longnumber,dseq,storagetype";
    }

    private static final String[] ORG_FIELDS = {"id", "number", "name", "level", "isleaf", "isexchangerate", "memberid"};
    private static final String[] PERIOD_FIELDS = {"datastatus", "entrystatus", "executeaction", "operator", "optime"};

    public static List<String> getProperties(String dim) {
        // Columns of a period management row: "org" the organisation's, "periodsetting" the stored
        // period record's (bcm_periodmanageentity), anything else (null) both.
        List<String> columns = new java.util.ArrayList<>(12);
        if (!"periodsetting".equals(dim)) {
            columns.addAll(java.util.Arrays.asList(ORG_FIELDS));
        }
        if (!"org".equals(dim)) {
            columns.addAll(java.util.Arrays.asList(PERIOD_FIELDS));
        }
        return columns;
    }
}
