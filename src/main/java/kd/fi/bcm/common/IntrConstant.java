package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * Settings of the intercompany (inner trade) reports.
 */
public class IntrConstant {

    private static final String PROJECT = "fi-bcm-common";

    /** Field number of the seller organisation column. */
    public static final String FIELD_ORG_NUMBER = "org_number";
    /** Field number of the buyer (intercompany) column. */
    public static final String FIELD_IC_NUMBER = "ic_number";
    /** Rows and columns of a new report template sheet. */
    public static final int TMP_INIT_ROW_COUNT = 50;
    public static final int TMP_INIT_COL_COUNT = 26;
    /**
     * Data types of extended fields that hold numbers, as an extended field keeps its data type (DataTypeEnum oIndex):
     * default, currency, non-currency and proportion.
     */
    public static final Set<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("0", "1", "2", "5")));
    /** Data types of extended fields that hold text: text and enumeration. */
    public static final Set<String> DB_TEXT_DATA_TYPE = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("3", "6")));
    /** The numeric data types offered when picking a field for a function. */
    public static final List<String> DIGITAL_DATA_TYPE = Collections.unmodifiableList(
        Arrays.asList("0", "1", "2", "5"));
    /** Currency members that are not real currencies (entity and parent currency). */
    public static final List<String> CURRENCYNUM = Collections.unmodifiableList(Arrays.asList("EC", "PC", "DC"));

    private IntrConstant() {
    }

    public static String getSellerName() {
        return ResManager.loadKDString("本方组织", "IntrConstant_0", PROJECT, new Object[0]);
    }

    public static String getBuyerName() {
        return ResManager.loadKDString("往来组织", "IntrConstant_1", PROJECT, new Object[0]);
    }

    /** Placeholder name to the text it stands for in notice templates. */
    public static Map<String, String> getMessageParam() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("mcOrg", "${mcOrg}");
        map.put("icOrg", "${icOrg}");
        map.put("year", "${year}");
        map.put("period", "${period}");
        map.put("scenario", "${scenario}");
        map.put("report", "${report}");
        map.put("cslscheme", "${cslscheme}");
        map.put("checkTmpl", "${checkTmpl}");
        map.put("mark", "${mark}");
        return map;
    }
}
