package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class IntrConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.util.Set<String> DB_DIGITAL_DATA_TYPE = null;
    public static final String FIELD_ORG_NUMBER = "field_org_number";
    public static final String FIELD_IC_NUMBER = "field_ic_number";
    public static final int TMP_INIT_ROW_COUNT = 0;
    public static final String CURRENCYNUM = "currencynum";
    public static final java.util.Set<String> DB_TEXT_DATA_TYPE = null;
    public static final String DIGITAL_DATA_TYPE = "digital_data_type";
    public static final String TMP_INIT_COL_COUNT = "tmp_init_col_count";

    public static Object getSellerName() {
        return null;
    }

    public static Object getBuyerName() {
        return null;
    }

    public static java.util.Map<String, String> getMessageParam() {
        return null;
    }
}
